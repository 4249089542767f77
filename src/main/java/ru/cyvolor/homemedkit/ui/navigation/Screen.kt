package ru.cyvolor.homemedkit.ui.navigation

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable
import ru.cyvolor.homemedkit.R

sealed interface Screen : NavKey {
    @Serializable data object Medicines : Screen
    @Serializable data object Intakes : Screen
    @Serializable data object Settings : Screen
    @Serializable data object Scanner : Screen
    @Serializable data class Auth(val code: String? = null) : Screen
    /**
     * Medicine() with all defaults is what the add button and manual entry open.
     */
    @Serializable data class Medicine(val id: Long = 0L, val cis: String = "", val duplicate: Boolean = false) : Screen
    @Serializable data class Intake(val intakeId: Long = 0L, val medicineId: Long = 0L) : Screen
    /**
     * Every field is required, so this screen is only reached with a concrete intake, alarm and
     * amount.
     */
    @Serializable data class IntakeFullScreen(val intakeId: Long, val alarmId: Long, val amount: Double) : Screen
}

data class TopLevelDestination(@param:DrawableRes val icon: Int, @param:StringRes val title: Int)

/**
 * mapOf keeps insertion order, so iteration yields Medicines, Intakes, Settings in that order.
 */
val TOP_LEVEL_DESTINATIONS: Map<NavKey, TopLevelDestination> = mapOf(
    Screen.Medicines to TopLevelDestination(R.drawable.vector_medicine, R.string.bottom_bar_medicines),
    Screen.Intakes to TopLevelDestination(R.drawable.vector_date_range, R.string.bottom_bar_intakes),
    Screen.Settings to TopLevelDestination(R.drawable.vector_settings, R.string.bottom_bar_settings),
)
