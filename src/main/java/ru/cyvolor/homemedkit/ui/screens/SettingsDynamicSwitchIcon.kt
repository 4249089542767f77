package ru.cyvolor.homemedkit.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Icon of the dynamic color switch preference, given the current switch value
 */
class SettingsDynamicSwitchIcon(
    private val content: @Composable (Boolean) -> Unit,
    private val state: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        // Passes the live switch value, so the icon redraws on each toggle.
        content(state.value)
    }
}
