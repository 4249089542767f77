package ru.cyvolor.homemedkit.ui.screens

import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import me.zhanghai.compose.preference.Preference
import me.zhanghai.compose.preference.SwitchPreference
import me.zhanghai.compose.preference.rememberPreferenceState
import ru.cyvolor.homemedkit.R
import ru.cyvolor.homemedkit.models.viewModels.AuthViewModel
import ru.cyvolor.homemedkit.network.Account
import ru.cyvolor.homemedkit.ui.elements.IconButton
import ru.cyvolor.homemedkit.ui.elements.VectorIcon
import ru.cyvolor.homemedkit.utils.ActionExport
import ru.cyvolor.homemedkit.utils.ActionImport
import ru.cyvolor.homemedkit.utils.Backup
import ru.cyvolor.homemedkit.utils.Preferences
import ru.cyvolor.homemedkit.utils.di.preferences
import ru.cyvolor.homemedkit.utils.enums.Theme

@Composable
fun SettingsScreen(onAuth: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The stored string must equal a Theme entry name, because valueOf throws on anything else.
    val theme = Theme.valueOf(rememberPreferenceState(Preferences.KEY_THEME, Theme.SYSTEM.name).value)
    val checkExpDate = rememberPreferenceState(Preferences.KEY_CHECK_EXP_DATE, false).value
    // A cancelled picker gives a null uri and nothing happens. The `!!` throws if the provider
    // returns no stream.
    val exportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/octet-stream")) { uri ->
        uri?.let { scope.launch(Dispatchers.IO) { context.contentResolver.openOutputStream(it)!!.use { Backup.export(context, it) } } }
    }
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let {
            scope.launch {
                // Reading happens on IO, and the toast is shown back on the scope's own
                // dispatcher.
                val imported = withContext(Dispatchers.IO) { context.contentResolver.openInputStream(it)!!.use { Backup.import(context, it) } }
                Toast.makeText(context, if (imported) R.string.text_import_done else R.string.text_import_failed, Toast.LENGTH_SHORT).show()
            }
        }
    }
    // Rebuilt only when the launcher instance changes.
    val export = remember(exportLauncher) { ActionExport(exportLauncher, "homemedkit.db") }
    val import = remember(importLauncher) { ActionImport(importLauncher, arrayOf("*/*")) }

    LazyColumn {
        item {
            Preference({ Text(stringResource(R.string.preference_theme)) }, summary = {
                FlowRow {
                    Theme.entries.forEach {
                        // Selection mirrors the stored preference, and a click writes through
                        // preferences.setTheme.
                        FilterChip(theme == it, { preferences.setTheme(it) }, { Text(stringResource(it.title)) })
                    }
                }
            })
        }
        item {
            val state = rememberPreferenceState(Preferences.KEY_DYNAMIC_COLOR, false)
            SwitchPreference(state, { SettingsDynamicColorTitle(state)() })
        }
        // Each pair is a preference key and its default value. Keys double as item keys, so they
        // must be distinct or LazyColumn throws.
        listOf(
            Preferences.KEY_DOWNLOAD_IMAGES to true, Preferences.KEY_CONFIRM_EXIT to false,
            Preferences.KEY_SHOW_STOCK_SCHEDULED to false, Preferences.KEY_USE_ALARM_CLOCK to false,
            Preferences.KEY_USE_VIBRATION_SCAN to true,
        ).forEach { (key, default) ->
            item(key) { with(SwitchPreferenceItem(Modifier, null, null, key, default)) { invoke() } }
        }
        item { SettingsSwitchItem(Modifier, null, null, Preferences.KEY_USE_EXACT_ALARM, false, context)(this) }
        item { SettingsSwitchItemEnabled(Modifier, null, null, Preferences.KEY_AUTO_CHANGE_ON_TIME_CHANGE, false)(this) }
        item {
            SwitchPreference(checkExpDate, preferences::setCheckExpDate, { Text(stringResource(R.string.preference_check_exp_date)) })
        }
        item { Preference({ Text(stringResource(R.string.text_export)) }, onClick = export::launch) }
        item { Preference({ Text(stringResource(R.string.text_import)) }, onClick = import::launch) }
        item { Preference({ Text(stringResource(R.string.text_account)) }, onClick = onAuth) }
    }
}

@Composable
fun AuthScreen(model: AuthViewModel, onBack: () -> Unit) {
    val context = LocalContext.current
    val token by model.token.collectAsStateWithLifecycle()
    Column {
        IconButton(onBack) { VectorIcon(R.drawable.vector_arrow_back) }
        Text(stringResource(if (token == null) R.string.text_signed_out else R.string.text_signed_in))
        // While signed out, the sign-in page opens in an external activity.
        if (token == null) Button({ context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(Account.signInPage))) }) {
            Text(stringResource(R.string.text_sign_in))
        } else {
            Button({ model.sync() }) { Text(stringResource(R.string.text_sync)) }
            Button(model::signOut) { Text(stringResource(R.string.text_sign_out)) }
        }
    }
}
