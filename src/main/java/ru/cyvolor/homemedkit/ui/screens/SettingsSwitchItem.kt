/*
 * Builds the exact alarm switch row for a lazy list, backed by the preference stored under key and
 * clickable only while the context reports that exact alarms can be scheduled.
 */
package ru.cyvolor.homemedkit.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import me.zhanghai.compose.preference.SwitchPreference
import me.zhanghai.compose.preference.rememberPreferenceState
import ru.cyvolor.homemedkit.R
import ru.cyvolor.homemedkit.utils.extensions.canScheduleExactAlarms

/**
 * Switch preference item that is enabled only when exact alarms can be scheduled
 */
class SettingsSwitchItem(
    private val modifier: Modifier,
    private val icon: (@Composable (Boolean) -> Unit)?,
    private val summary: (@Composable (Boolean) -> Unit)?,
    private val key: String,
    private val defaultValue: Boolean,
    private val context: Context
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // State is bound to the stored preference, and defaultValue applies when nothing is saved
        // yet.
        val state = rememberPreferenceState(key, defaultValue)
        val title = @Composable {
            Text(text = stringResource(id = R.string.preference_use_exact_alarm))
        }
        // Checked on every recomposition rather than remembered, so a permission change shows up
        // at the next recomposition.
        val enabled = context.canScheduleExactAlarms()
        // A null icon stays null so no icon slot is shown; otherwise it is called with the current
        // switch value.
        val iconSafe = icon?.let { @Composable { SettingsDynamicSwitchIcon(it, state)() } }
        val summarySafe = summary?.let { @Composable { SettingsDynamicSwitchSummary(it, state)() } }
        SwitchPreference(
            state = state,
            title = title,
            modifier = modifier,
            enabled = enabled,
            icon = iconSafe,
            summary = summarySafe
        )
    }
}
