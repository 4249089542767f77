/*
 * Shows medicine intake screens: a full-screen alarm view where a dose is marked taken or not
 * taken, a list of upcoming and already-recorded intakes, and an editor for one intake's dose,
 * times and days. The alarm and list screens read and write through the intake DAO from the
 * database, launching writes in a coroutine scope tied to the composable. The list screen holds
 * the row being edited and a delete flag, and these two values pick which dialog is shown. The
 * editor screen keeps its state in IntakeViewModel and only displays it and forwards actions.
 */
package ru.cyvolor.homemedkit.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch
import me.zhanghai.compose.preference.rememberPreferenceState
import ru.cyvolor.homemedkit.R
import ru.cyvolor.homemedkit.data.model.IntakeModel
import ru.cyvolor.homemedkit.data.model.Schedule
import ru.cyvolor.homemedkit.data.model.ScheduleModel
import ru.cyvolor.homemedkit.data.model.TakenModel
import ru.cyvolor.homemedkit.models.viewModels.IntakeViewModel
import ru.cyvolor.homemedkit.ui.elements.IconButton
import ru.cyvolor.homemedkit.ui.elements.MedicineImage
import ru.cyvolor.homemedkit.ui.elements.TopBarActions
import ru.cyvolor.homemedkit.ui.elements.VectorIcon
import ru.cyvolor.homemedkit.ui.screens.ComposableSingletonsIntakesScreen as Singletons
import ru.cyvolor.homemedkit.utils.DaysInputTransformation
import ru.cyvolor.homemedkit.utils.DecimalAmountInputTransformation
import ru.cyvolor.homemedkit.utils.DecimalAmountOutputTransformation
import ru.cyvolor.homemedkit.utils.Preferences
import ru.cyvolor.homemedkit.utils.buildResourceText
import ru.cyvolor.homemedkit.utils.di.database
import ru.cyvolor.homemedkit.utils.formatTime

/**
 * Icon, button labels and status text are kept as top-level values, so each composition passes the
 * same content lambda instead of building a new one.
 */
private val timeIconLambda: @Composable () -> Unit = {
  VectorIcon(
    id = R.drawable.vector_time,
    tint = MaterialTheme.colorScheme.onErrorContainer
  )
}
private val notTakenLambda: @Composable RowScope.() -> Unit = {
  Text(text = stringResource(R.string.intake_text_not_taken))
}
private val takenLambda: @Composable RowScope.() -> Unit = {
  Text(text = stringResource(R.string.intake_text_taken))
}
private val acceptLambda: @Composable RowScope.() -> Unit = {
  Text(text = stringResource(R.string.text_action_intake_all_accept))
}

/** The alarm's dose: taken or not taken, or all doses due at this time taken. */
@Composable
fun IntakeFullScreen(alarmId: Long, intakeId: Long, amount: Double, onBack: (() -> Unit)?) {
  // remember keeps one DAO instance across recompositions.
  val dao = remember { database.intakeDAO() }
  val scope = rememberCoroutineScope()
  // The schedule is null until the suspend load finishes, and it is loaded again when alarmId
  // changes; until then only the buttons are drawn.
  val schedule by produceState<Schedule?>(null, alarmId) { value = dao.getSchedule(alarmId) }
  // Null means no button has been pressed yet, so no status line is shown.
  var taken by remember { mutableStateOf<Boolean?>(null) }
  // With all = true, every alarm that alarmsAtTheSameTime returns for this alarm is marked taken;
  // otherwise only this alarm is. The local status is set only after every write has finished.
  fun take(value: Boolean, all: Boolean = false) = scope.launch {
    (if (all) dao.alarmsAtTheSameTime(alarmId) else listOf(alarmId)).forEach { dao.setTaken(it, value) }
    taken = value
  }
  Column(Modifier.padding(16.dp)) {
    if (onBack != null) IconButton(onBack) { VectorIcon(R.drawable.vector_arrow_back) }
    schedule?.let {
      Text(it.productName, style = MaterialTheme.typography.headlineMedium)
      // The amount is printed as a raw Double: for example, 1.5 gives "1.5 " followed by the dose
      // type's title.
      Text("$amount ${stringResource(it.doseType.title)}")
      Row { timeIconLambda(); Text(formatTime(it.trigger)) }
    }
    Row {
      Button({ take(false) }, content = notTakenLambda)
      Button({ take(true) }, content = takenLambda)
    }
    Button({ take(true, all = true) }, content = acceptLambda)
    // This confirms the last choice, and pressing the accept-all button shows the taken text.
    taken?.let { Text(stringResource(if (it) R.string.intake_text_taken else R.string.intake_text_not_taken)) }
  }
}

/**
 * Builds the dose line from the amount and the dose type title. When showStock is true it adds the
 * in-stock text filled with prodAmount.
 */
private fun Schedule.dose(showStock: Boolean) = buildResourceText {
    append("$amount ")
    append(doseType.title)
    if (showStock) append(R.string.text_in_stock, prodAmount)
}

/**
 * Only TakenModel rows get an overline with their taken status; scheduled rows have none.
 */
@Composable
private fun IntakeRow(row: IntakeModel, onClick: () -> Unit) = ListItem(
    headlineContent = { Text(row.title) },
    supportingContent = { Text(row.doseAmount.asString()) },
    leadingContent = { MedicineImage(row.image) },
    trailingContent = { Text(row.time) },
    overlineContent = if (row is TakenModel) {
        { Text(stringResource(if (row.taken) R.string.intake_text_taken else R.string.intake_text_not_taken)) }
    } else null,
    modifier = Modifier.clickable(onClick = onClick),
)

@Composable
fun IntakesScreen(onClick: (Long) -> Unit) {
    val dao = remember { database.intakeDAO() }
    val scope = rememberCoroutineScope()
    // Reads the saved setting for showing stock on scheduled rows, false if it is not set.
    val showStock = rememberPreferenceState(Preferences.KEY_SHOW_STOCK_SCHEDULED, false).value
    // remember keeps the flow from the first composition, so the current time is read once and is
    // not read again on recomposition.
    val schedules by remember { dao.getSchedules(System.currentTimeMillis()) }.collectAsStateWithLifecycle(emptyList())
    // Each element is destructured into a schedule and its taken flag in the second items block.
    val taken by remember { dao.getTaken() }.collectAsStateWithLifecycle(emptyList())
    var edit by remember { mutableStateOf<TakenModel?>(null) }
    var delete by remember { mutableStateOf(false) }
    LazyColumn {
        items(schedules) {
            // Scheduled rows show stock when the setting is on and open the intake by its id.
            IntakeRow(ScheduleModel(it.intakeId, it.alarmId, it.productName, it.dose(showStock), it.image, formatTime(it.trigger))) {
                onClick(it.intakeId)
            }
        }
        // Recorded rows never show stock, and a click stores the row as the one being edited
        // instead of navigating.
        items(taken) { (it, taken) ->
            val row = TakenModel(it.intakeId, it.alarmId, it.productName, it.dose(false), it.image, formatTime(it.trigger), taken)
            IntakeRow(row) { edit = row }
        }
    }
    edit?.let { row ->
        var taken by remember(row) { mutableStateOf(row.taken) }
        // Clearing both values hides whichever dialog is open and makes the next edit start in
        // edit mode, not delete mode.
        val close = { edit = null; delete = false }
        // The delete flag switches the same edit target from the edit dialog to a deletion
        // confirmation.
        if (!delete) AlertDialog(
            onDismissRequest = close,
            title = Singletons.editTitle,
            text = {
                Row {
                    // The two chips work as a radio pair: exactly one is selected, and the choice
                    // is written only when Save is pressed.
                    FilterChip(taken, { taken = true }, { Text(stringResource(R.string.intake_text_taken)) })
                    FilterChip(!taken, { taken = false }, { Text(stringResource(R.string.intake_text_not_taken)) })
                }
            },
            confirmButton = { TextButton({ scope.launch { dao.setTaken(row.alarmId, taken) }; close() }, content = Singletons.saveText) },
            dismissButton = {
                Row {
                    // Shows the confirmation dialog for this row instead of deleting right away.
                    TextButton({ delete = true }, content = Singletons.deleteText)
                    TextButton(close, content = Singletons.cancelText)
                }
            },
        ) else AlertDialog(
            onDismissRequest = close,
            title = Singletons.attentionTitle,
            text = Singletons.confirmDeletionText,
            confirmButton = { TextButton({ scope.launch { dao.setTaken(row.alarmId, null) }; close() }, content = Singletons.confirmText) },
            dismissButton = { TextButton(close, content = Singletons.cancelText) },
        )
    }
}

/**
 * Editing is allowed only when model.default is false. The top bar action clears default to start
 * editing, saves through model.save, or opens the delete dialog. Time chips remove their time on
 * click only while editing. After deletion is confirmed, onBack runs when the Job returned by
 * model.delete completes, so the screen stays open until the delete has finished.
 */
@Composable
fun IntakeScreen(model: IntakeViewModel, onBack: () -> Unit) {
    var showDelete by remember { mutableStateOf(false) }
    val editable = !model.default
    Column(Modifier.padding(16.dp)) {
        Row {
            IconButton(onBack) { VectorIcon(R.drawable.vector_arrow_back) }
            TopBarActions(model.default, { model.default = false }, model::save, { showDelete = true })
        }
        OutlinedTextField(
            model.amount, label = { Text(stringResource(R.string.text_dose)) }, readOnly = !editable,
            inputTransformation = DecimalAmountInputTransformation, outputTransformation = DecimalAmountOutputTransformation,
        )
        FlowRow {
            model.times.forEach { time -> FilterChip(false, { if (editable) model.times -= time }, { Text(time) }) }
        }
        if (editable) {
            OutlinedTextField(model.time, label = { Text(stringResource(R.string.text_time)) }, leadingIcon = Singletons.addIcon)
            TextButton({ model.addTime() }, content = { Singletons.addText() })
        }
        OutlinedTextField(
            model.days, label = { Text(stringResource(R.string.text_days)) }, readOnly = !editable,
            inputTransformation = DaysInputTransformation, leadingIcon = Singletons.dateRangeIcon,
        )
        if (model.error) Text(stringResource(R.string.text_intake_error), color = MaterialTheme.colorScheme.error)
    }
    if (showDelete) AlertDialog(
        onDismissRequest = { showDelete = false },
        title = Singletons.attentionTitle,
        text = Singletons.confirmDeletionText,
        confirmButton = { TextButton({ model.delete().invokeOnCompletion { onBack() } }, content = Singletons.confirmText) },
        dismissButton = { TextButton({ showDelete = false }, content = Singletons.cancelText) },
    )
}
