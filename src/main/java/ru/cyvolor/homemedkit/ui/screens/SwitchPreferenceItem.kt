/*
 * Builds one on/off preference row that must be called with a LazyItemScope receiver. On each
 * composition it gets a Boolean state bound to the given key and picks a title class by that key.
 * It then hands the state, the title and the optional icon and summary to SwitchPreference, which
 * shows and toggles the value.
 */
package ru.cyvolor.homemedkit.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import me.zhanghai.compose.preference.SwitchPreference
import me.zhanghai.compose.preference.rememberPreferenceState
import ru.cyvolor.homemedkit.utils.Preferences

class SwitchPreferenceItem(
    private val modifier: Modifier,
    private val icon: @Composable ((Boolean) -> Unit)?,
    private val summary: @Composable ((Boolean) -> Unit)?,
    private val key: String,
    private val defaultValue: Boolean,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // defaultValue is used while nothing is stored under key.
        val state = rememberPreferenceState(
            key = key,
            defaultValue = defaultValue,
        )
        // Called through their own classes: the compiled titles have no bridge for the function type.
        val title = @Composable {
            // Any key not matched below, whether known or not, gets the download-images title.
            when (key) {
                Preferences.KEY_CONFIRM_EXIT -> ConfirmExitTitle(state)()
                Preferences.KEY_SHOW_STOCK_SCHEDULED -> ShowStockScheduledTitle(state)()
                Preferences.KEY_USE_ALARM_CLOCK -> UseAlarmClockTitle(state)()
                Preferences.KEY_USE_VIBRATION_SCAN -> UseVibrationScanTitle(state)()
                else -> DownloadImagesTitle(state)()
            }
        }
        // Reading the value here ties recomposition of the whole row, not just the title, to
        // changes in the preference.
        state.value
        SwitchPreference(
            state = state,
            title = title,
            modifier = modifier,
            enabled = true,
            icon = icon?.let { iconContent -> @Composable { iconContent(state.value) } },
            summary = summary?.let { summaryContent -> @Composable { summaryContent(state.value) } },
        )
    }
}
