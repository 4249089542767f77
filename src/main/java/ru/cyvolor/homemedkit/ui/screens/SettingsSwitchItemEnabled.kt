/*
 * Builds a switch row for changing intakes on time change in a lazy list, backed by the preference
 * stored under key and always enabled.
 */
package ru.cyvolor.homemedkit.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import me.zhanghai.compose.preference.SwitchPreference
import me.zhanghai.compose.preference.rememberPreferenceState
import ru.cyvolor.homemedkit.R

/**
 * Always enabled switch preference item for changing intakes on time change
 */
class SettingsSwitchItemEnabled(
    private val modifier: Modifier,
    private val icon: (@Composable (Boolean) -> Unit)?,
    private val summary: (@Composable (Boolean) -> Unit)?,
    private val key: String,
    private val defaultValue: Boolean
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Remembered across recompositions and shared by the title, icon and summary wrappers
        // below.
        val state = rememberPreferenceState(key, defaultValue)
        val title = @Composable {
            // Read only to subscribe the title, so it recomposes when the switch toggles.
            state.value
            Text(text = stringResource(id = R.string.preference_auto_intake_change_on_time_change))
        }
        // Null icon or summary lambdas stay null, leaving that slot empty; given ones are called
        // with the live switch value.
        val iconSafe = icon?.let { @Composable { SettingsDynamicSwitchIcon(it, state)() } }
        val summarySafe = summary?.let { @Composable { SettingsDynamicSwitchSummary(it, state)() } }
        SwitchPreference(
            state = state,
            title = title,
            modifier = modifier,
            enabled = true,
            icon = iconSafe,
            summary = summarySafe
        )
    }
}
