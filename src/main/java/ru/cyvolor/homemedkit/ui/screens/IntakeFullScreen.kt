package ru.cyvolor.homemedkit.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import ru.cyvolor.homemedkit.R
import ru.cyvolor.homemedkit.ui.elements.VectorIcon

/**
 * Defined once at file level so every composition reuses the same lambda instance; reading the
 * theme color inside keeps the tint following the current color scheme.
 */
private val timeIconLambda: @Composable () -> Unit = {
  VectorIcon(
    id = R.drawable.vector_time,
    tint = MaterialTheme.colorScheme.onErrorContainer
  )
}
/**
 * RowScope receiver matches button content slots, so these fit directly as button labels.
 */
private val notTakenLambda: @Composable RowScope.() -> Unit = {
  Text(text = stringResource(R.string.intake_text_not_taken))
}
private val takenLambda: @Composable RowScope.() -> Unit = {
  Text(text = stringResource(R.string.intake_text_taken))
}
private val acceptLambda: @Composable RowScope.() -> Unit = {
  Text(text = stringResource(R.string.text_action_intake_all_accept))
}

@Composable
fun IntakeFullScreen(alarmId: Long, intakeId: Long, amount: Double, onBack: (() -> Unit)?) {
  Text("Intake $intakeId $alarmId $amount ${onBack != null}")
}
