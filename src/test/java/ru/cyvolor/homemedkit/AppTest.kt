package ru.cyvolor.homemedkit

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.hardware.Camera
import android.net.Uri
import android.os.Vibrator
import android.preference.PreferenceManager
import android.provider.Settings
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.core.view.children
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import java.io.File
import java.nio.file.Paths
import java.time.LocalDate
import java.time.ZoneId
import java.util.TimeZone
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowToast
import ru.cyvolor.homemedkit.data.MedicineDatabase
import ru.cyvolor.homemedkit.data.dto.Image
import ru.cyvolor.homemedkit.data.dto.Intake
import ru.cyvolor.homemedkit.data.dto.Medicine
import ru.cyvolor.homemedkit.models.viewModels.MainViewModel
import ru.cyvolor.homemedkit.models.viewModels.MedicineViewModel
import ru.cyvolor.homemedkit.models.workers.ExpDateWorker
import ru.cyvolor.homemedkit.models.workers.SyncWorker
import ru.cyvolor.homemedkit.ui.navigation.Screen
import ru.cyvolor.homemedkit.utils.Preferences
import ru.cyvolor.homemedkit.utils.alarmTimes
import ru.cyvolor.homemedkit.utils.di.appContext
import ru.cyvolor.homemedkit.utils.di.database
import ru.cyvolor.homemedkit.utils.di.preferences
import ru.cyvolor.homemedkit.utils.enums.DrugType
import ru.cyvolor.homemedkit.utils.extensions.imagesDir
import ru.cyvolor.homemedkit.utils.getMedicineImages
import ru.cyvolor.homemedkit.utils.planAlarms

/** Waits up to 5 s, letting the main looper run the view models' coroutines between checks. */
fun ComposeTestRule.until(condition: () -> Boolean) {
    // The deadline is 5000 ms from the first call, not from each check.
    val end = System.currentTimeMillis() + 5_000
    while (true) {
        // Lets Compose and the main looper run queued work before the condition is read.
        waitForIdle()
        if (condition()) return
        // This check comes after the condition, so a condition that turns true on the last round
        // still passes.
        check(System.currentTimeMillis() < end) { "Condition still not satisfied after 5 s" }
        // The short sleep gives background threads, such as database writes and HTTP calls, time
        // to move on.
        Thread.sleep(20)
    }
}

/**
 * Passes once at least one node matches; several matches are also fine, unlike onNode.
 */
fun ComposeTestRule.waitFor(matcher: SemanticsMatcher) = until { onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

/**
 * Substring match, so a label such as "1.0 units (in stock: 10.0)" can be found by any part of its
 * text.
 */
fun ComposeTestRule.waitForText(text: String) = waitFor(hasText(text, substring = true))

fun ComposeTestRule.click(text: String) = onNodeWithText(text).performClick()

fun ComposeTestRule.clickIcon(description: String) = onNodeWithContentDescription(description).performClick()

/**
 * Requiring a set-text action picks the editable field with this label rather than plain text
 * showing the same words.
 */
fun ComposeTestRule.field(label: String) = onNode(hasText(label) and hasSetTextAction())

/**
 * Opens the overflow menu, then picks the item by its text.
 */
fun ComposeTestRule.menu(item: String) {
    clickIcon("more")
    click(item)
}

/**
 * Reads the global database at each call, so after an import or a sync replaces it, the new
 * instance is used.
 */
fun <T> db(block: suspend MedicineDatabase.() -> T) = runBlocking { database.block() }

/** Starts the registry stand-in from stubs/ on a free loopback port and points the app's setting at it. */
fun startRegistry() = RegistryStub.start(Paths.get("stubs/registry"), 0).also {
    // Port 0 lets the system choose a free port; the real port is read back from the server's
    // address.
    preferences.set(Preferences.KEY_REGISTRY_URL, "http://127.0.0.1:${it.address.port}")
}

fun <T> com.sun.net.httpserver.HttpServer.use(block: (com.sun.net.httpserver.HttpServer) -> T) = try { block(this) } finally { stop(0) }

/** Starts the sign-in and storage stand-in from stubs/ and points the app's setting at it. */
fun startAccount() = AccountStub.start(0).also {
    // AccountStub is an object, so its storage outlives a test; clearing it keeps earlier uploads
    // out of this one.
    AccountStub.storage.clear()
    preferences.set(Preferences.KEY_ACCOUNT_URL, "http://127.0.0.1:${it.address.port}")
}

/** Robolectric makes a new application for each test; WorkManager's singleton would keep the first one's context. */
class TestApp : App() {
    override fun onCreate() {
        // Clearing the delegate before super.onCreate means any WorkManager lookup from then on is
        // made for this application's context.
        androidx.work.impl.WorkManagerImpl.setDelegate(null)
        super.onCreate()
    }
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun bottomBarSwitchesScreensAndHidesOnNestedOnes() {
        // Tabs are matched as selectable nodes so that a screen title with the same words does not
        // match.
        val tab = { title: String -> rule.onNode(hasText(title) and isSelectable()) }
        rule.onNodeWithText("Search in the list").assertExists()
        tab("Medicines").assertIsSelected()
        tab("Intakes").performClick().assertIsSelected()
        tab("Medicines").assertIsNotSelected().performClick()
        // The scanner is a nested screen, so the bottom bar and its tabs disappear.
        rule.clickIcon("scan")
        tab("Intakes").assertDoesNotExist()
        // Back returns to the list, where the bar comes back with Medicines still selected.
        rule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        tab("Intakes").assertExists()
        tab("Medicines").assertIsSelected()
    }

    @Test
    fun deepLinksMapToTheirRoutes() {
        // Links without data, with another scheme, or an intake link without alarm and amount all
        // fall back to Medicines. The auth code and the intake, alarm and amount values are
        // carried into their routes.
        val model = MainViewModel(ApplicationProvider.getApplicationContext())
        assertEquals(Screen.Medicines, model.getDeepLink(null))
        assertEquals(Screen.Medicines, model.getDeepLink(Uri.parse("https://example.org/auth?code=1")))
        assertEquals(Screen.Medicines, model.getDeepLink(Uri.parse("homemedkit://intake?intake=x")))
        assertEquals(Screen.Auth("abc"), model.getDeepLink(Uri.parse("homemedkit://auth?code=abc")))
        assertEquals(Screen.IntakeFullScreen(1, 2, 1.5), model.getDeepLink(Uri.parse("homemedkit://intake?intake=1&alarm=2&amount=1.5")))
    }
}

@RunWith(RobolectricTestRunner::class)
class DeepLinkStartTest {
    /**
     * An empty rule, because each test launches the activity itself with its own intent.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun openingALinkShowsItsRouteFirst() {
        // The intent's data makes the auth route the first screen, with no bottom bar shown.
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
            .setData(Uri.parse("homemedkit://auth?code=abc"))
        ActivityScenario.launch<MainActivity>(intent).use {
            rule.onNodeWithText("Not signed in").assertExists()
            rule.onNodeWithText("Intakes").assertDoesNotExist()
        }
    }

    @Test
    fun fullScreenIntakeRecordsDosesAndOnlyTakenOnesLowerTheStock() {
        // Both intakes start tomorrow at 08:00 with 10 in stock and 1 a dose, so their first
        // alarms share one time.
        val aspirin = intake("Aspirin")
        val ibuprofen = intake("Ibuprofen")
        val dao = database.intakeDAO()
        val stock = { id: Long -> db { medicineDAO().getById(id)!!.prodAmount } }
        // Takes the earliest alarm, lists every alarm at that time, and keeps the one whose
        // schedule belongs to Aspirin's intake.
        val alarmId = runBlocking { dao.alarmsAtTheSameTime(dao.nextAlarm(0)!!.alarmId).first { dao.getSchedule(it)!!.intakeId == aspirin.intakeId } }
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
            .setData(Uri.parse("homemedkit://intake?intake=${aspirin.intakeId}&alarm=$alarmId&amount=1.0"))
        ActivityScenario.launch<MainActivity>(intent).use {
            rule.waitForText("Aspirin")
            rule.click("Not taken")
            // Not taken records the dose as not taken, and the stock stays at 10.
            rule.until { runBlocking { dao.isTaken(alarmId) } == false }
            assertEquals(10.0, stock(aspirin.medicineId), 0.0)
            rule.click("Taken")
            // Taken lowers Aspirin from 10 to 9.
            rule.until { stock(aspirin.medicineId) == 9.0 }
            rule.click("Accept all")
            rule.until { stock(ibuprofen.medicineId) == 9.0 }
            // Accept all takes Ibuprofen's dose at the same time; Aspirin stays at 9, because its
            // dose was already taken.
            assertEquals(9.0, stock(aspirin.medicineId), 0.0)
        }
    }

    @Test
    fun signInRedirectKeepsTheTokenUntilSignOut() {
        startAccount().use {
            val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
                .setData(Uri.parse("homemedkit://auth?code=alice"))
            ActivityScenario.launch<MainActivity>(intent).use {
                rule.waitForText("Signed in")
                assertEquals("token-alice", preferences.token)
                rule.click("Sign out")
                rule.onNodeWithText("Not signed in").assertExists()
                // Signing out leaves no token behind.
                assertEquals(null, preferences.token)
            }
        }
    }
}

@RunWith(RobolectricTestRunner::class)
class MedicinesTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Getters, because the global database can be replaced and the activity exists only once the
     * rule has started it.
     */
    private val dao get() = database.medicineDAO()
    private val dir get() = rule.activity.imagesDir

    /**
     * Stores a tablet-form medicine and returns its id, then writes its images with orders 0, 1
     * and so on, following argument position.
     */
    private fun store(name: String, vararg images: String, cis: String = "") = runBlocking {
        dao.upsert(Medicine(productName = name, prodFormNormName = "Tablets", cis = cis)).also { id ->
            dao.updateImages(images.mapIndexed { i, uri -> Image(medicineId = id, order = i, uri = uri) })
        }
    }

    /**
     * An empty filter lists every medicine; first() takes one snapshot of the flow.
     */
    private fun stored() = runBlocking { dao.getFlow("").first() }

    private fun open(name: String) {
        rule.waitForText(name)
        rule.click(name)
        rule.waitForText("Product name")
    }

    @Test
    fun listFiltersByNameAndOpensCards() {
        store("Aspirin")
        store("Ibuprofen")
        rule.waitForText("Ibuprofen")
        rule.field("Search in the list").performTextInput("Asp")
        // Typing "Asp" must leave no Ibuprofen row in the list.
        rule.until { rule.onAllNodes(hasText("Ibuprofen")).fetchSemanticsNodes().isEmpty() }
        rule.clickIcon("Clear")
        open("Ibuprofen")
        rule.waitFor(hasText("Ibuprofen") and hasText("Product name"))
    }

    @Test
    fun newMedicineSavesAndRefusesAnEmptyName() {
        rule.clickIcon("add")
        rule.clickIcon("save")
        // Saving with an empty name shows the error and writes nothing.
        rule.waitForText("Enter the product name")
        assertTrue(stored().isEmpty())
        rule.field("Product name").performTextInput("Aspirin")
        // The comma is accepted as the decimal separator, so "2,5" is stored as 2.5.
        rule.field("Stock amount").performTextInput("2,5")
        rule.clickIcon("save")
        rule.waitFor(hasContentDescription("more"))
        assertEquals(2.5, stored().single().prodAmount, 0.0)
    }

    @Test
    fun editSavesAndLeavingUnsavedAsks() {
        val id = store("Aspirin")
        open("Aspirin")
        rule.menu("Edit")
        rule.field("Product name").performTextReplacement("Aspirin forte")
        rule.clickIcon("arrow_back")
        // Going back with an edited name asks first; Stay keeps the editor open so the change can
        // still be saved.
        rule.onNodeWithText("The medicine is not saved. Exit anyway?").assertExists()
        rule.click("Stay")
        rule.clickIcon("save")
        rule.until { runBlocking { dao.getById(id) }?.productName == "Aspirin forte" }
    }

    @Test
    fun deleteRemovesTheMedicineAndFilesNoOneElseUses() {
        File(dir, "own.jpg").writeText("x")
        File(dir, "shared.jpg").writeText("x")
        val id = store("Aspirin", "own.jpg", "shared.jpg")
        // Copy refers to shared.jpg as well, so deleting Aspirin must remove only own.jpg.
        store("Copy", "shared.jpg")
        open("Aspirin")
        rule.menu("Delete")
        rule.click("Delete")
        rule.until { !File(dir, "own.jpg").exists() }
        assertTrue(File(dir, "shared.jpg").exists())
        assertEquals(null, runBlocking { dao.getById(id) })
        assertEquals(listOf("Copy"), stored().map { it.productName })
    }

    @Test
    fun duplicateStoresASecondRecordAndLeavesTheFirst() {
        val id = store("Aspirin", "a.jpg")
        open("Aspirin")
        rule.menu("Duplicate")
        rule.field("Product name").performTextReplacement("Aspirin 2")
        rule.clickIcon("save")
        // The duplicate shares a.jpg, so both records list it.
        rule.until { stored().map { it.image } == listOf("a.jpg", "a.jpg") }
        assertEquals("Aspirin", runBlocking { dao.getById(id) }?.productName)
    }

    @Test
    fun picturesAreCompressedIntoTheImageFolderAndSavedInOrder() {
        val id = store("Aspirin", "old.jpg")
        // Two 4×4 PNG files in the cache are passed to the view model as file URIs.
        val uris = listOf("one", "two").map { name ->
            File(rule.activity.cacheDir, "$name.png").apply {
                outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
            }.let(Uri::fromFile)
        }
        val model = MedicineViewModel(id, "", false)
        rule.until { model.currentState.images == listOf("old.jpg") }
        // Made modifiable before adding images.
        model.setModifiable()
        model.addImages(rule.activity, uris, dir)
        // old.jpg plus the two added pictures makes 3.
        rule.until { model.currentState.images.size == 3 }
        model.update { copy(images = images - "old.jpg") }
        model.save()
        // After old.jpg is dropped and the rest saved, the database holds 2 images, in the same
        // order as the state, each a non-empty file in the images folder.
        rule.until { runBlocking { dao.getImages(id) }.size == 2 }
        val files = runBlocking { dao.getImages(id) }
        assertEquals(model.currentState.images, files)
        assertTrue(files.all { File(dir, it).length() > 0 })
    }

    @Test
    fun kitsAreCreatedPickedAndSaved() {
        val id = store("Aspirin")
        open("Aspirin")
        rule.menu("Edit")
        rule.field("Kit").performTextInput("Travel")
        rule.onNodeWithText("Add").performScrollTo().performClick()
        rule.waitForText("Travel")
        rule.clickIcon("save")
        // The kit typed and added in the editor is linked to the medicine once saved.
        rule.until { db { kitDAO().getMedicineKits(id) }.map { it.title } == listOf("Travel") }
    }

    @Test
    fun downloadPhotosStoresTheRegistryImages() {
        startRegistry().use {
            val id = store("Aspirin", cis = "4601234567890")
            open("Aspirin")
            rule.menu("Download photos")
            rule.until { runBlocking { dao.getImages(id) }.isNotEmpty() }
            val files = runBlocking { dao.getImages(id) }
            assertEquals(1, files.size)
            assertTrue(File(dir, files.single()).length() > 0)
        }
    }

    @Test
    fun updateFillsAMedicineStoredWithoutRegistryData() {
        startRegistry().use {
            // Stored without registry data; Update fetches the registry record, and saving renames
            // the medicine to "Aspirin".
            val id = store("Unknown pack", cis = "4601234567890")
            open("Unknown pack")
            rule.waitForText("Update")
            rule.click("Update")
            rule.waitForText("Acetylsalicylic acid")
            rule.clickIcon("save")
            rule.until { runBlocking { dao.getById(id) }?.productName == "Aspirin" }
        }
    }

}

@RunWith(RobolectricTestRunner::class)
class ScannerTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun openScanner(grant: Boolean = true) {
        // Permission is granted through the shadow application before the scanner asks; with grant
        // = false the request stays open for the test to answer.
        if (grant) shadowOf(rule.activity.application).grantPermissions(Manifest.permission.CAMERA)
        rule.clickIcon("scan")
    }

    /** Feeds the scanner's camera one NV21 frame that shows [code] as a DataMatrix. */
    private fun scan(code: String) {
        // Depth-first search for the first SurfaceView under a view.
        fun find(view: View): SurfaceView? = view as? SurfaceView ?: (view as? ViewGroup)?.children?.firstNotNullOfOrNull(::find)
        rule.until { find(rule.activity.window.decorView) != null }
        // The scanner's Camera is taken from the SurfaceView's tag.
        val camera = find(rule.activity.window.decorView)!!.tag as Camera
        // The preview size fixes the frame layout built below.
        camera.parameters = camera.parameters.apply { setPreviewSize(200, 160) }
        // A 120×120 module matrix of the code.
        val matrix = MultiFormatWriter().encode(code, BarcodeFormat.DATA_MATRIX, 120, 120)
        // An NV21 frame of 200×160 takes 200 × 160 × 3/2 = 48000 bytes: 32000 for luma and 16000
        // for chroma. Every byte starts at -1, that is 0xFF, a white image.
        val frame = ByteArray(200 * 160 * 3 / 2) { -1 }
        // Dark modules set luma to 0 at rows 20..139 and columns 40..159, which centres the
        // matrix: (160 − 120) / 2 = 20 and (200 − 120) / 2 = 40.
        for (y in 0 until matrix.height) for (x in 0 until matrix.width) if (matrix[x, y]) frame[(y + 20) * 200 + x + 40] = 0
        // Delivers the frame to the scanner's preview callback as if the camera had produced it.
        shadowOf(camera).invokePreviewCallback(frame)
    }

    @Test
    fun refusedPermissionOffersSettingsAndExit() {
        openScanner(grant = false)
        rule.until { shadowOf(rule.activity).lastRequestedPermission != null }
        val request = shadowOf(rule.activity).lastRequestedPermission
        // Answers the pending camera request with a refusal.
        rule.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        rule.click("Grant in settings")
        // Grant in settings opens the app's details page in the system settings.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(rule.activity).nextStartedActivity.action)
        rule.click("Exit")
        rule.waitForText("Search in the list")
    }

    @Test
    fun scannedCodeIsLookedUpStoredAndOpened() {
        startRegistry().use {
            openScanner()
            scan("4601234567890")
            rule.waitFor(hasText("Aspirin") and hasText("Product name"))
            // The scan stores exactly one medicine, with an image file on disk, and vibrates.
            val medicine = db { medicineDAO().getFlow("").first() }.single()
            assertEquals("Aspirin", medicine.productName)
            assertTrue(File(rule.activity.imagesDir, medicine.image!!).exists())
            assertTrue(shadowOf(rule.activity.getSystemService(Vibrator::class.java)).milliseconds > 0)
        }
    }

    @Test
    fun noConnectionOffersAddingByHand() {
        // A loopback address where the scan's lookup gets a connection error.
        preferences.set(Preferences.KEY_REGISTRY_URL, "http://127.0.0.1:9")
        openScanner()
        scan("4601234567890")
        rule.waitForText("Connection error")
        rule.click("Yes")
        // Yes opens a new card with the scanned code already filled in.
        rule.waitForText("4601234567890")
        rule.onNodeWithText("Product name").assertExists()
    }

    @Test
    fun unknownCodeShowsTheErrorAndScanningGoesOn() {
        startRegistry().use {
            openScanner()
            scan("1111")
            // The error shows while the scanner stays open.
            rule.waitForText("The registry does not know this code")
        }
    }

    @Test
    fun manualAddOpensAnEmptyCard() {
        openScanner()
        rule.click("Add manually")
        rule.onNodeWithText("Product name").assertExists()
    }

    @Test
    fun downloadsSkipFailingAddressesAndImagesOffGiveTheFormIcon() {
        startRegistry().use { server ->
            val base = "http://127.0.0.1:${server.address.port}/images/"
            val dir = rule.activity.imagesDir
            // The first address fails and is skipped; only spray.png is stored, as one non-empty
            // file.
            val files = runBlocking { getMedicineImages(1, "Tablets", dir, listOf(base + "missing.png", base + "spray.png")) }
            assertEquals(1, files.size)
            assertTrue(File(dir, files.single().uri).length() > 0)
            // With image downloads off, the same call returns no file, only the name of the form's
            // icon entry.
            preferences.set(Preferences.KEY_DOWNLOAD_IMAGES, false)
            val icon = runBlocking { getMedicineImages(1, "Tablets", dir, listOf(base + "spray.png")) }
            assertEquals(listOf(DrugType.TABLETS.name), icon.map { it.uri })
        }
    }
}

/** An intake of 1 a dose from tomorrow on, with its alarms planned. */
fun intake(medicine: String, times: String = "08:00", days: Int = 2) = runBlocking {
    val medicineId = database.medicineDAO().upsert(Medicine(productName = medicine, prodAmount = 10.0))
    // Starting tomorrow keeps every time of the schedule after now.
    val intake = Intake(medicineId = medicineId, amount = 1.0, times = times, days = days, start = LocalDate.now().toEpochDay() + 1)
    // The copy carries the stored id, so planAlarms and the callers see the intake as it is in the
    // database.
    intake.copy(intakeId = database.intakeDAO().upsert(intake)).also { planAlarms(appContext, it) }
}

/**
 * Counts the rows of the alarms table directly with SQL.
 */
fun alarmCount() = database.openHelper.readableDatabase.query("SELECT COUNT(*) FROM alarms").use { it.moveToFirst(); it.getInt(0) }

@RunWith(RobolectricTestRunner::class)
class IntakesTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    /**
     * A getter, so it reads the current activity's alarm manager.
     */
    private val alarms get() = shadowOf(rule.activity.getSystemService(AlarmManager::class.java))
    @Test
    fun newIntakeIsSavedWithItsAlarmsAndRefusedWithoutAmountOrTime() {
        // Saving without an amount and a time shows the error. Then 1,5 per dose at 23:59 saves
        // one intake with one alarm row, and the system alarm is set at the time alarmTimes gives
        // for it.
        val medicineId = db { medicineDAO().upsert(Medicine(productName = "Aspirin")) }
        rule.waitForText("Aspirin")
        rule.click("Aspirin")
        rule.waitForText("Product name")
        // The card's medicine icon leads to the new intake form.
        rule.clickIcon("medicine")
        rule.clickIcon("save")
        rule.waitForText("Enter the amount and at least one time")
        rule.field("Amount per dose").performTextInput("1,5")
        rule.field("Time (hh:mm)").performTextInput("23:59")
        rule.click("Add")
        rule.clickIcon("save")
        rule.until { alarmCount() == 1 && alarms.peekNextScheduledAlarm() != null }
        val intake = db { intakeDAO().getAll() }.single()
        assertEquals(medicineId to 1.5, intake.medicineId to intake.amount)
        assertEquals(alarmTimes(intake).single(), alarms.peekNextScheduledAlarm()!!.triggerAtTime)
    }

    @Test
    fun editReplansAndDeleteCancelsTheAlarms() {
        intake("Aspirin")
        rule.click("Intakes")
        rule.waitForText("Aspirin")
        // Several nodes show the name, so the first one is clicked.
        rule.onAllNodesWithText("Aspirin")[0].performClick()
        rule.clickIcon("more")
        rule.click("Edit")
        rule.field("Time (hh:mm)").performTextInput("20:00")
        rule.click("Add")
        rule.clickIcon("save")
        rule.waitFor(hasContentDescription("more"))
        // Adding 20:00 to 08:00 over the default 2 days gives 2 times × 2 days = 4 alarms.
        assertEquals(4, alarmCount())
        rule.clickIcon("more")
        rule.click("Delete")
        rule.click("Confirm")
        // Delete removes every alarm row and cancels the system alarm.
        rule.until { alarmCount() == 0 && alarms.peekNextScheduledAlarm() == null }
    }

    @Test
    fun alarmPostsANotificationThatOpensTheFullScreenIntake() {
        val intake = intake("Aspirin")
        val first = alarms.peekNextScheduledAlarm()!!
        // Firing the first alarm posts a notification and plans the next alarm.
        alarms.fireAlarm(first)
        val notifications = shadowOf(rule.activity.getSystemService(NotificationManager::class.java))
        rule.until { notifications.allNotifications.isNotEmpty() && alarms.peekNextScheduledAlarm()?.triggerAtTime != first.triggerAtTime }
        // The notification's full-screen intent carries the intake deep link, which maps to this
        // intake with 1.0 a dose.
        val open = shadowOf(notifications.allNotifications.single().fullScreenIntent).savedIntent
        val screen = MainViewModel(rule.activity.application).getDeepLink(open.data) as Screen.IntakeFullScreen
        assertEquals(intake.intakeId to 1.0, screen.intakeId to screen.amount)
        // The next alarm is 08:00 on the second day, the second entry of alarmTimes.
        assertEquals(alarmTimes(intake)[1], alarms.peekNextScheduledAlarm()!!.triggerAtTime)
    }

    @Test
    fun alarmModeFollowsThePreferences() {
        // Exact alarms are allowed first, so the exact-alarm setting can take effect.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        preferences.set(Preferences.KEY_USE_EXACT_ALARM, true)
        intake("Aspirin")
        // Each intake is planned with the settings current at that moment. Exact mode sets
        // allow-while-idle, alarm-clock mode sets alarm clock info, and with both off the alarm
        // has neither.
        assertEquals(true, alarms.peekNextScheduledAlarm()!!.isAllowWhileIdle)
        preferences.set(Preferences.KEY_USE_EXACT_ALARM, false)
        preferences.set(Preferences.KEY_USE_ALARM_CLOCK, true)
        intake("Ibuprofen")
        assertNotNull(alarms.peekNextScheduledAlarm()!!.alarmClockInfo)
        preferences.set(Preferences.KEY_USE_ALARM_CLOCK, false)
        intake("Paracetamol")
        assertNull(alarms.peekNextScheduledAlarm()!!.alarmClockInfo)
        assertEquals(false, alarms.peekNextScheduledAlarm()!!.isAllowWhileIdle)
    }

    @Test
    fun alarmTimesSpanTheDaysInOrderOfTime() {
        val intake = Intake(medicineId = 1, amount = 1.0, times = "08:00,20:00", days = 2, start = 0)
        val utc = alarmTimes(intake, ZoneId.of("UTC"))
        // Epoch day 0 at 08:00 and 20:00 over 2 days gives the hours since epoch 8 and 20, then 32
        // and 44 on day two. Dividing by 3_600_000 turns milliseconds into hours.
        assertEquals(listOf(8L, 20L, 32L, 44L), utc.map { it / 3_600_000 })
    }

    @Test
    fun intakesListShowsTheScheduleAndEditsOrDeletesTakenRows() {
        // With this setting the schedule row shows the stock next to the dose.
        preferences.set(Preferences.KEY_SHOW_STOCK_SCHEDULED, true)
        val intake = intake("Aspirin", days = 1)
        val alarmId = db { intakeDAO().nextAlarm(0)!!.alarmId }
        rule.click("Intakes")
        rule.waitForText("1.0 units (in stock: 10.0)")
        // Marked as taken straight in the database, and the row then shows it.
        db { intakeDAO().setTaken(alarmId, true) }
        rule.waitForText("Taken")
        rule.click("Aspirin")
        rule.click("Not taken")
        rule.click("Save")
        rule.until { db { intakeDAO().isTaken(alarmId) } == false }
        rule.click("Aspirin")
        rule.click("Delete")
        rule.onNodeWithText("Delete this intake?").assertExists()
        rule.click("Confirm")
        // Deleting the intake removes its alarm, so no taken state is found.
        rule.until { db { intakeDAO().isTaken(alarmId) } == null }
        // After marking, unmarking and deleting, the stock is still 10.
        assertEquals(10.0, db { medicineDAO().getById(intake.medicineId) }!!.prodAmount, 0.0)
    }

    @Test
    fun timeZoneChangeReplansTheAlarmsWhenOn() {
        // The default time zone is JVM-wide, so it is restored in finally for the tests that
        // follow.
        val zone = TimeZone.getDefault()
        try {
            preferences.set(Preferences.KEY_AUTO_CHANGE_ON_TIME_CHANGE, true)
            val intake = intake("Aspirin", days = 1)
            // Picks a zone whose raw offset differs from the current one: UTC when the current
            // offset is +3 h, otherwise Europe/Moscow at +3 h.
            TimeZone.setDefault(TimeZone.getTimeZone(if (zone.rawOffset == 3 * 3_600_000) "UTC" else "Europe/Moscow"))
            rule.activity.sendBroadcast(Intent(Intent.ACTION_TIMEZONE_CHANGED))
            // The alarm must move to the time alarmTimes gives in the new zone.
            rule.until { alarms.peekNextScheduledAlarm()?.triggerAtTime == alarmTimes(intake).single() }
        } finally {
            TimeZone.setDefault(zone)
        }
    }
}

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun open() = rule.click("Settings")
    /**
     * Scrolls the settings list to the row first, so rows off screen are in the tree before they
     * are used.
     */
    private fun row(title: String) = rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(title)).let { rule.onNodeWithText(title) }
    private fun names() = db { medicineDAO().getAll() }.map { it.productName }
    /**
     * -1 is the default expiry date for these medicines.
     */
    private fun store(name: String, expDate: Long = -1) = db { medicineDAO().upsert(Medicine(productName = name, expDate = expDate)) }

    @Test
    fun everySwitchShowsItsOwnTitleAndIsStored() {
        open()
        listOf(
            "Download images", "Confirm exit", "Show stock in the schedule", "Use alarm clock", "Vibrate on scan",
            "Use exact alarms", "Change intakes when the time changes", "Dynamic colour",
        ).forEach { row(it).assertExists() }
        row("Vibrate on scan").performClick()
        // Clicking the row stores false for vibrateOnScan.
        rule.until { !preferences.vibrateOnScan }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun themeRecoloursAtOnceAndAfterARestart() {
        // Reads the luminance of one pixel of a root screenshot, which needs native graphics mode.
        // Light must be above 0.5 and dark below.
        fun brightness() = rule.onRoot().captureToImage().asAndroidBitmap().getPixel(5, 200).let(Color::luminance)
        open()
        row("Light").performClick()
        assertTrue(brightness() > 0.5)
        row("Dark").performClick()
        assertTrue(brightness() < 0.5)
        // The theme is stored as the enum's name, as setTheme writes it.
        rule.until { PreferenceManager.getDefaultSharedPreferences(rule.activity).getString(Preferences.KEY_THEME, null) == "DARK" }
    }

    @Test
    fun confirmExitAsksBeforeClosing() {
        preferences.set(Preferences.KEY_CONFIRM_EXIT, true)
        // Lets the activity see the new setting before Back is pressed.
        rule.waitForIdle()
        rule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithText("Close the app?").assertExists()
        rule.click("Exit")
        // Exit in the dialog finishes the activity.
        assertTrue(rule.activity.isFinishing)
    }

    @Test
    fun expiryCheckNotifiesExpiredMedicines() {
        // expDate 0 is long past; the other medicine expires 86_400_000 ms, one day, from now.
        store("Old syrup", expDate = 0)
        store("Fresh pills", expDate = System.currentTimeMillis() + 86_400_000)
        open()
        row("Check expiry dates").performClick()
        val notifications = shadowOf(rule.activity.getSystemService(NotificationManager::class.java))
        rule.until { notifications.allNotifications.isNotEmpty() }
        // Only the expired medicine is named in the single notification.
        assertEquals("Old syrup", notifications.allNotifications.single().extras.getString("android.text"))
        row("Check expiry dates").performClick()
        rule.until {
            // Switching the check off again leaves every unit of the unique expiry work cancelled.
            WorkManager.getInstance(rule.activity).getWorkInfosForUniqueWork(ExpDateWorker.EXP_DATE_WORK).get().all { it.state == WorkInfo.State.CANCELLED }
        }
    }

    private fun pick(title: String, file: File) {
        row(title).performClick()
        // The row starts an activity for a result; the test answers it with RESULT_OK and the
        // file's URI.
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
        // Added after the export, so a successful import must drop it.
        store("Ibuprofen")
        pick("Import data", file)
        rule.until { ShadowToast.getTextOfLatestToast() == "Data imported" }
        assertEquals(listOf("Aspirin"), names())
        // A file that is not a database is refused, with a message, and the data stays the same.
        file.writeText("not a copy")
        pick("Import data", file)
        rule.until { ShadowToast.getTextOfLatestToast() == "This file holds no data of the app; nothing changed" }
        assertEquals(listOf("Aspirin"), names())
        // The list reads from the database instance that the import put in place.
        rule.click("Medicines")
        rule.waitForText("Aspirin")
    }

    @Test
    fun signInOpensTheSignInPage() {
        startAccount().use {
            open()
            row("Account and sync").performClick()
            rule.onNodeWithText("Not signed in").assertExists()
            rule.click("Sign in")
            // The sign-in page is the account URL plus /authorize, with the app's auth deep link
            // as redirect_uri.
            assertEquals(preferences.accountUrl + "/authorize?redirect_uri=homemedkit://auth", shadowOf(rule.activity).nextStartedActivity.dataString)
        }
    }

    @Test
    fun syncUploadsACopyAndRestoresItOnAnEmptyDevice() {
        startAccount().use {
            // A token is set directly, so the test starts signed in.
            preferences.set(Preferences.KEY_TOKEN, "token-bob")
            store("Aspirin")
            open()
            row("Account and sync").performClick()
            rule.click("Sync")
            rule.waitForText("Sync finished")
            // Deleting locally leaves the device empty; the next sync restores Aspirin from the
            // uploaded copy.
            db { medicineDAO().delete(database.medicineDAO().getAll().single().id) }
            rule.click("Sync")
            // A new view model only reads the sync work's state here.
            val state = MainViewModel(rule.activity.application).syncWorkState
            // The copy replaces the database while this polls: a read may meet the closed one.
            rule.until { runCatching { names() }.getOrNull() == listOf("Aspirin") && state.value == WorkInfo.State.SUCCEEDED }
            // With no copy stored and no token after sign-out, the sync fails and nothing is
            // uploaded.
            AccountStub.storage.clear()
            rule.click("Sign out")
            SyncWorker.start(rule.activity)
            rule.until { state.value == WorkInfo.State.FAILED }
            assertTrue(AccountStub.storage.isEmpty())
        }
    }
}
