package ru.cyvolor.homemedkit.ui.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import me.zhanghai.compose.preference.rememberPreferenceState
import ru.cyvolor.homemedkit.utils.Preferences
import ru.cyvolor.homemedkit.utils.enums.Theme

/** Follows the stored [Theme] and the dynamic colour setting; recomposes as soon as either changes. */
@Composable
fun AppTheme(content: @Composable () -> Unit) {
    val theme = rememberPreferenceState(Preferences.KEY_THEME, Theme.SYSTEM.name).value
    val dynamic = rememberPreferenceState(Preferences.KEY_DYNAMIC_COLOR, false).value
    val dark = when (Theme.valueOf(theme)) {
        Theme.SYSTEM -> isSystemInDarkTheme()
        Theme.LIGHT -> false
        Theme.DARK -> true
    }
    val context = LocalContext.current
    val colorScheme = when {
        dynamic && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ->
            if (dark) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        dark -> darkColorScheme()
        else -> lightColorScheme()
    }
    MaterialTheme(colorScheme = colorScheme, content = content)
}
