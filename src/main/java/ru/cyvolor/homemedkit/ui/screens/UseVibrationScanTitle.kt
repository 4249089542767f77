/*
 * Renders the vibration-on-scan preference title as a composable function object. Reading the
 * Boolean state in invoke makes the title recompose whenever that preference value changes.
 */
package ru.cyvolor.homemedkit.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import ru.cyvolor.homemedkit.R

class UseVibrationScanTitle(
    private val state: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Reads the preference state so the title observes it
        state.value

        Text(text = stringResource(R.string.preference_use_vibration_scan))
    }
}
