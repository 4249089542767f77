/*
 * App-wide state for the main screen. It watches the unique sync work, exposes the work's latest
 * state, and turns later RUNNING, SUCCEEDED and FAILED transitions into snackbar message ids. It
 * also maps an incoming deep link to the start screen.
 */
package ru.cyvolor.homemedkit.models.viewModels

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.work.WorkInfo
import androidx.work.WorkManager
import kotlinx.coroutines.launch
import ru.cyvolor.homemedkit.R
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.stateIn
import ru.cyvolor.homemedkit.ui.navigation.Screen

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val workStates = MainViewModelWorkStateFlow(
        WorkManager.getInstance(application).getWorkInfosForUniqueWorkFlow(SYNC_WORK)
    )
    /**
     * Started eagerly, so it collects from creation; null until the first work state arrives.
     */
    val syncWorkState = workStates.stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /** String resources to show in the snackbar. */
    val snackbarEvent = MutableSharedFlow<Int>(extraBufferCapacity = 1)

    init {
        viewModelScope.launch {
            // The first state is the last sync's, older than this start: only changes are told.
            workStates.drop(1).collect {
                // ENQUEUED, BLOCKED and CANCELLED produce no message.
                when (it) {
                    WorkInfo.State.RUNNING -> snackbarEvent.emit(R.string.sync_running)
                    WorkInfo.State.SUCCEEDED -> snackbarEvent.emit(R.string.sync_done)
                    WorkInfo.State.FAILED -> snackbarEvent.emit(R.string.sync_failed)
                    else -> Unit
                }
            }
        }
    }

    /** The app's own links open their screen; anything else opens the medicines list. */
    fun getDeepLink(uri: Uri?): Screen {
        // A null uri also has a null scheme, so it lands here.
        if (uri?.scheme != SCHEME) return Screen.Medicines
        return when (uri.host) {
            // An auth link without a code falls through to the medicines list.
            HOST_AUTH -> uri.getQueryParameter("code")?.let { Screen.Auth(it) }
            HOST_INTAKE -> runCatching {
                Screen.IntakeFullScreen(
                    uri.getQueryParameter("intake")!!.toLong(),
                    uri.getQueryParameter("alarm")!!.toLong(),
                    uri.getQueryParameter("amount")!!.toDouble(),
                )
            }.getOrNull()
            else -> null
        } ?: Screen.Medicines
    }

    /**
     * SYNC_WORK is also the unique name that SyncWorker.start enqueues under, so it ties this
     * watcher to that work.
     */
    companion object {
        const val SYNC_WORK = "sync"
        const val SCHEME = "homemedkit"
        const val HOST_AUTH = "auth"
        const val HOST_INTAKE = "intake"
    }
}
