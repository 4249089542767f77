package ru.cyvolor.homemedkit.models.viewModels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import ru.cyvolor.homemedkit.models.workers.SyncWorker
import ru.cyvolor.homemedkit.network.Account
import ru.cyvolor.homemedkit.utils.Preferences
import ru.cyvolor.homemedkit.utils.di.appContext
import ru.cyvolor.homemedkit.utils.di.preferences

class IntakeViewModel(val intakeId: Long, val medicineId: Long) : ViewModel()

/** Exchanges the sign-in redirect's [code] for a token, keeps it and starts a sync. */
class AuthViewModel(code: String?) : ViewModel() {
    val token = MutableStateFlow(preferences.token)

    init {
        if (code != null) viewModelScope.launch {
            runCatching { Account.getToken(code) }.onSuccess {
                preferences.set(Preferences.KEY_TOKEN, it)
                token.value = it
                sync()
            }
        }
    }

    fun sync() = SyncWorker.start(appContext)

    fun signOut() {
        preferences.set(Preferences.KEY_TOKEN, "")
        token.value = null
    }
}
