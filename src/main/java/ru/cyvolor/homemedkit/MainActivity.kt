package ru.cyvolor.homemedkit

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import me.zhanghai.compose.preference.ProvidePreferenceLocals
import ru.cyvolor.homemedkit.ui.navigation.Navigation
import ru.cyvolor.homemedkit.ui.theme.AppTheme
import ru.cyvolor.homemedkit.utils.di.preferences

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { ProvidePreferenceLocals(preferences.flow) { AppTheme { Navigation() } } }
    }
}
