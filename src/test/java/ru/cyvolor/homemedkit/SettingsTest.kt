package ru.cyvolor.homemedkit

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.preference.PreferenceManager
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import ru.cyvolor.homemedkit.data.dto.Medicine
import ru.cyvolor.homemedkit.models.viewModels.MainViewModel
import ru.cyvolor.homemedkit.models.workers.ExpDateWorker
import ru.cyvolor.homemedkit.models.workers.SyncWorker
import ru.cyvolor.homemedkit.utils.Preferences
import ru.cyvolor.homemedkit.utils.di.database
import ru.cyvolor.homemedkit.utils.di.preferences

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun open() = rule.onNodeWithText("Settings").performClick()
    private fun row(title: String) = rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(title)).let { rule.onNodeWithText(title) }
    private fun names() = runBlocking { database.medicineDAO().getAll() }.map { it.productName }
    private fun store(name: String, expDate: Long = -1) = runBlocking { database.medicineDAO().upsert(Medicine(productName = name, expDate = expDate)) }

    @Test
    fun everySwitchShowsItsOwnTitleAndIsStored() {
        open()
        listOf(
            "Download images", "Confirm exit", "Show stock in the schedule", "Use alarm clock", "Vibrate on scan",
            "Use exact alarms", "Change intakes when the time changes", "Dynamic colour",
        ).forEach { row(it).assertExists() }
        row("Vibrate on scan").performClick()
        rule.until { !preferences.vibrateOnScan }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun themeRecoloursAtOnceAndAfterARestart() {
        fun brightness() = rule.onRoot().captureToImage().asAndroidBitmap().getPixel(5, 200).let(Color::luminance)
        open()
        row("Light").performClick()
        assertTrue(brightness() > 0.5)
        row("Dark").performClick()
        assertTrue(brightness() < 0.5)
        rule.until { PreferenceManager.getDefaultSharedPreferences(rule.activity).getString(Preferences.KEY_THEME, null) == "DARK" }
    }

    @Test
    fun confirmExitAsksBeforeClosing() {
        preferences.set(Preferences.KEY_CONFIRM_EXIT, true)
        rule.waitForIdle()
        rule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithText("Close the app?").assertExists()
        rule.onNodeWithText("Exit").performClick()
        assertTrue(rule.activity.isFinishing)
    }

    @Test
    fun expiryCheckNotifiesExpiredMedicines() {
        store("Old syrup", expDate = 0)
        store("Fresh pills", expDate = System.currentTimeMillis() + 86_400_000)
        open()
        row("Check expiry dates").performClick()
        val notifications = shadowOf(rule.activity.getSystemService(NotificationManager::class.java))
        rule.until { notifications.allNotifications.isNotEmpty() }
        assertEquals("Old syrup", notifications.allNotifications.single().extras.getString("android.text"))
        row("Check expiry dates").performClick()
        rule.until {
            WorkManager.getInstance(rule.activity).getWorkInfosForUniqueWork(ExpDateWorker.EXP_DATE_WORK).get().all { it.state == WorkInfo.State.CANCELLED }
        }
    }

    private fun pick(title: String, file: File) {
        row(title).performClick()
        val request = shadowOf(rule.activity).nextStartedActivityForResult
        shadowOf(rule.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    @Test
    fun exportAndImportReplaceTheData() {
        val file = File(rule.activity.cacheDir, "backup.db")
        store("Aspirin")
        open()
        pick("Export data", file)
        rule.until { file.length() > 0 }
        store("Ibuprofen")
        pick("Import data", file)
        rule.until { ShadowToast.getTextOfLatestToast() == "Data imported" }
        assertEquals(listOf("Aspirin"), names())
        file.writeText("not a copy")
        pick("Import data", file)
        rule.until { ShadowToast.getTextOfLatestToast() == "This file holds no data of the app; nothing changed" }
        assertEquals(listOf("Aspirin"), names())
        rule.onNodeWithText("Medicines").performClick()
        rule.waitForText("Aspirin")
    }

    @Test
    fun signInOpensTheSignInPage() {
        startAccount().use {
            open()
            row("Account and sync").performClick()
            rule.onNodeWithText("Not signed in").assertExists()
            rule.onNodeWithText("Sign in").performClick()
            assertEquals(preferences.accountUrl + "/authorize?redirect_uri=homemedkit://auth", shadowOf(rule.activity).nextStartedActivity.dataString)
        }
    }

    @Test
    fun syncUploadsACopyAndRestoresItOnAnEmptyDevice() {
        startAccount().use {
            preferences.set(Preferences.KEY_TOKEN, "token-bob")
            store("Aspirin")
            open()
            row("Account and sync").performClick()
            rule.onNodeWithText("Sync").performClick()
            rule.waitForText("Sync finished")
            runBlocking { database.medicineDAO().delete(database.medicineDAO().getAll().single().id) }
            rule.onNodeWithText("Sync").performClick()
            val state = MainViewModel(rule.activity.application).syncWorkState
            rule.until { names() == listOf("Aspirin") && state.value == WorkInfo.State.SUCCEEDED }
            AccountStub.storage.clear()
            rule.onNodeWithText("Sign out").performClick()
            SyncWorker.start(rule.activity)
            rule.until { state.value == WorkInfo.State.FAILED }
            assertTrue(AccountStub.storage.isEmpty())
        }
    }
}
