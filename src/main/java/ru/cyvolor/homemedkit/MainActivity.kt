/*
 * Hosts the whole app in one Compose tree: the preference store is provided to everything below
 * it, the theme wraps it, and inside sit an exit-confirmation back handler and the navigation
 * graph. The handler is enabled only while the confirm-exit preference is true. When it fires it
 * raises a dialog: its confirm button finishes the activity, and its dismiss button or an outside
 * tap only clears the flag.
 */
package ru.cyvolor.homemedkit

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import me.zhanghai.compose.preference.ProvidePreferenceLocals
import me.zhanghai.compose.preference.rememberPreferenceState
import ru.cyvolor.homemedkit.ui.navigation.Navigation
import ru.cyvolor.homemedkit.ui.theme.AppTheme
import ru.cyvolor.homemedkit.utils.Preferences
import ru.cyvolor.homemedkit.utils.di.preferences

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // The preference library's locals get preferences.flow, so rememberPreferenceState
            // below and every screen read the same store.
            ProvidePreferenceLocals(preferences.flow) {
                AppTheme {
                    // Registered before the screens' handlers, so it only gets the back that would close the app.
                    var confirmExit by remember { mutableStateOf(false) }
                    // The preference is read reactively with a default of false, so toggling the
                    // setting turns this handler on or off while the activity runs.
                    BackHandler(rememberPreferenceState(Preferences.KEY_CONFIRM_EXIT, false).value) { confirmExit = true }
                    if (confirmExit) AlertDialog(
                        onDismissRequest = { confirmExit = false },
                        text = { Text(stringResource(R.string.text_confirm_exit)) },
                        confirmButton = { TextButton(::finish) { Text(stringResource(R.string.text_exit)) } },
                        dismissButton = { TextButton({ confirmExit = false }) { Text(stringResource(R.string.text_stay)) } },
                    )
                    Navigation()
                }
            }
        }
    }
}
