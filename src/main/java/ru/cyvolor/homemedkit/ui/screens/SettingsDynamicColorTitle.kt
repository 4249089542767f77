/*
 * Renders the dynamic color preference title as localized text tied to the switch state.
 */
package ru.cyvolor.homemedkit.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import ru.cyvolor.homemedkit.R

/**
 * Title of the dynamic color switch preference
 */
class SettingsDynamicColorTitle(private val state: MutableState<Boolean>) {
    @Composable
    operator fun invoke() {
        // Reading the value subscribes this composable, so toggling the switch recomposes the
        // title.
        state.value
        Text(text = stringResource(id = R.string.preference_dynamic_color))
    }
}
