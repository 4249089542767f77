package ru.cyvolor.homemedkit.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Summary of the dynamic color switch preference, given the current switch value
 */
class SettingsDynamicSwitchSummary(
    private val content: @Composable (Boolean) -> Unit,
    private val state: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        // Passes the current switch value, so the summary text follows each toggle.
        content(state.value)
    }
}
