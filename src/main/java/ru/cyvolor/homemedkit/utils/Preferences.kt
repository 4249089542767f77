/*
 * Holds the app's settings as one state flow built from the default shared preferences. The typed
 * getters read its current value on each access and use a fixed default for unset keys. All writes
 * in this class go through set. Switching the expiry check also reschedules the expiry worker in
 * the same call.
 */
package ru.cyvolor.homemedkit.utils

import android.content.Context
import android.preference.PreferenceManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import me.zhanghai.compose.preference.createPreferenceFlow
import ru.cyvolor.homemedkit.models.workers.ExpDateWorker
import ru.cyvolor.homemedkit.utils.enums.Theme
import me.zhanghai.compose.preference.Preferences as Store

/**
 * The app's settings. The settings rows' rememberPreferenceState read and write the same [flow]
 * (MainActivity provides it), which is backed by the default shared preferences.
 */
class Preferences(private val context: Context) {
    /**
     * android.preference.PreferenceManager is deprecated in the platform, and the annotation
     * silences that warning for this one call.
     */
    @Suppress("DEPRECATION")
    val flow: MutableStateFlow<Store> = createPreferenceFlow(PreferenceManager.getDefaultSharedPreferences(context))

    /**
     * The value is read at each access, so the getters see the latest write; an unset key yields
     * default.
     */
    private fun <T> get(key: String, default: T): T = flow.value.get<T>(key) ?: default
    /**
     * update applies the change atomically to a mutable copy of the current values.
     */
    fun set(key: String, value: Any) = flow.update { it.toMutablePreferences().apply { set(key, value) } }

    val imageFetch get() = get(KEY_DOWNLOAD_IMAGES, true)
    val vibrateOnScan get() = get(KEY_USE_VIBRATION_SCAN, true)
    val useExactAlarm get() = get(KEY_USE_EXACT_ALARM, false)
    val useAlarmClock get() = get(KEY_USE_ALARM_CLOCK, false)
    val autoChangeOnTimeChange get() = get(KEY_AUTO_CHANGE_ON_TIME_CHANGE, false)
    val registryUrl get() = get(KEY_REGISTRY_URL, "http://127.0.0.1:8080")
    val accountUrl get() = get(KEY_ACCOUNT_URL, "http://127.0.0.1:8081")
    /**
     * A missing token and an empty one both read as null.
     */
    val token get() = get(KEY_TOKEN, "").ifEmpty { null }

    fun setTheme(theme: Theme) = set(KEY_THEME, theme.name)
    fun setCheckExpDate(checkExpDate: Boolean) {
        set(KEY_CHECK_EXP_DATE, checkExpDate)
        // Runs after the value is stored and passes the same flag.
        ExpDateWorker.schedule(context, checkExpDate)
    }

    companion object {
        const val KEY_THEME = "app_theme"
        const val KEY_REGISTRY_URL = "registry_url"
        const val KEY_ACCOUNT_URL = "account_url"
        const val KEY_TOKEN = "token"
        const val KEY_DYNAMIC_COLOR = "dynamic_color"
        const val KEY_DOWNLOAD_IMAGES = "download_images"
        const val KEY_CHECK_EXP_DATE = "check_exp_date"
        const val KEY_CONFIRM_EXIT = "confirm_exit"
        const val KEY_SHOW_STOCK_SCHEDULED = "show_stock_scheduled"
        const val KEY_USE_ALARM_CLOCK = "use_alarm_clock"
        const val KEY_USE_VIBRATION_SCAN = "use_vibration_scan"
        const val KEY_USE_EXACT_ALARM = "use_exact_alarm"
        const val KEY_AUTO_CHANGE_ON_TIME_CHANGE = "auto_intake_change_on_time_change"
    }
}
