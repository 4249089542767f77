/*
 * View models for the intake editor and the account screen. The intake editor loads an existing
 * intake into its fields and collects dose times one at a time. On save it writes the intake and
 * re-plans its alarms; delete removes the intake and all its alarms and reschedules the next
 * system alarm. The account model holds the stored token, exchanges a sign-in code for a token on
 * start, and then starts a sync.
 */
package ru.cyvolor.homemedkit.models.viewModels

import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.foundation.text.input.clearText
import androidx.compose.foundation.text.input.setTextAndPlaceCursorAtEnd
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import java.time.LocalDate
import java.time.LocalTime
import ru.cyvolor.homemedkit.data.dto.Intake
import ru.cyvolor.homemedkit.utils.di.database
import ru.cyvolor.homemedkit.utils.planAlarms
import ru.cyvolor.homemedkit.utils.scheduleNextAlarm
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import ru.cyvolor.homemedkit.models.workers.SyncWorker
import ru.cyvolor.homemedkit.network.Account
import ru.cyvolor.homemedkit.utils.Preferences
import ru.cyvolor.homemedkit.utils.di.appContext
import ru.cyvolor.homemedkit.utils.di.preferences

class IntakeViewModel(intakeId: Long, private val medicineId: Long) : ViewModel() {
    private val dao = database.intakeDAO()
    /**
     * The stored intake; its medicineId and start day are kept on later saves.
     */
    private var intake: Intake? = null
    var id = intakeId
        private set
    val amount = TextFieldState()
    val days = TextFieldState("1")
    val time = TextFieldState()
    val times = mutableStateListOf<String>()
    /**
     * True shows the intake read-only; it is set after each successful save.
     */
    var default by mutableStateOf(intakeId != 0L)

    /** Set when a save is refused: no amount or no time. */
    var error by mutableStateOf(false)
        private set

    init {
        if (intakeId != 0L) viewModelScope.launch {
            dao.get(intakeId)?.let {
                intake = it
                amount.setTextAndPlaceCursorAtEnd(it.amount.toString())
                days.setTextAndPlaceCursorAtEnd(it.days.toString())
                // Stored times are a comma-joined list, split back into separate entries.
                times += it.times.split(",")
            }
        }
    }

    /**
     * Only text that LocalTime parses is accepted: "08:30" is added as "08:30", while "8:30" fails
     * and leaves the field as it is.
     */
    fun addTime() = runCatching { LocalTime.parse(time.text) }.onSuccess {
        times += it.toString()
        time.clearText()
    }

    fun save() {
        val dose = amount.text.toString().toDoubleOrNull()
        // A valid save also clears an earlier error.
        error = dose == null || times.isEmpty()
        if (dose == null || error) return
        viewModelScope.launch {
            // Times sort as strings, which for zero-padded HH:mm matches time order; days falls
            // back to 1, and start keeps the stored day or takes today's epoch day.
            val new = Intake(
                id, intake?.medicineId ?: medicineId, dose, times.sorted().joinToString(","),
                days.text.toString().toIntOrNull() ?: 1, intake?.start ?: LocalDate.now().toEpochDay(),
            )
            // Keeping the returned id makes later saves replace this row.
            id = dao.upsert(new)
            intake = new.copy(intakeId = id)
            // Alarms are planned from the copy that carries the real id, so they attach to this
            // intake even when it was just inserted.
            planAlarms(appContext, new.copy(intakeId = id))
            default = true
        }
    }

    fun delete() = viewModelScope.launch {
        dao.delete(id)
        // after = 0 removes every alarm of the intake, past ones included.
        dao.deleteAlarms(id, 0L)
        // Reschedules from the alarms that remain after the deletion.
        scheduleNextAlarm(appContext)
    }
}

/** Exchanges the sign-in redirect's [code] for a token, keeps it and starts a sync. */
class AuthViewModel(code: String?) : ViewModel() {
    /**
     * Starts from the stored token, so a signed-in user is shown as signed in before any code
     * arrives.
     */
    val token = MutableStateFlow(preferences.token)

    init {
        if (code != null) viewModelScope.launch {
            // A failed exchange leaves the token unchanged and reports nothing.
            runCatching { Account.getToken(code) }.onSuccess {
                preferences.set(Preferences.KEY_TOKEN, it)
                token.value = it
                sync()
            }
        }
    }

    fun sync() = SyncWorker.start(appContext)

    fun signOut() {
        // Clears the stored token as well as the visible one.
        preferences.set(Preferences.KEY_TOKEN, "")
        token.value = null
    }
}
