package ru.cyvolor.homemedkit

import android.Manifest
import android.content.pm.PackageManager
import android.hardware.Camera
import android.os.Vibrator
import android.provider.Settings
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.view.children
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.cyvolor.homemedkit.utils.Preferences
import ru.cyvolor.homemedkit.utils.di.database
import ru.cyvolor.homemedkit.utils.di.preferences
import ru.cyvolor.homemedkit.utils.enums.DrugType
import ru.cyvolor.homemedkit.utils.extensions.imagesDir
import ru.cyvolor.homemedkit.utils.getMedicineImages

@RunWith(RobolectricTestRunner::class)
class ScannerTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun openScanner(grant: Boolean = true) {
        if (grant) shadowOf(rule.activity.application).grantPermissions(Manifest.permission.CAMERA)
        rule.onNodeWithContentDescription("scan").performClick()
    }

    /** Feeds the scanner's camera one NV21 frame that shows [code] as a DataMatrix. */
    private fun scan(code: String) {
        fun find(view: View): SurfaceView? = view as? SurfaceView ?: (view as? ViewGroup)?.children?.firstNotNullOfOrNull(::find)
        rule.until { find(rule.activity.window.decorView) != null }
        val camera = find(rule.activity.window.decorView)!!.tag as Camera
        camera.parameters = camera.parameters.apply { setPreviewSize(200, 160) }
        val matrix = MultiFormatWriter().encode(code, BarcodeFormat.DATA_MATRIX, 120, 120)
        val frame = ByteArray(200 * 160 * 3 / 2) { -1 }
        for (y in 0 until matrix.height) for (x in 0 until matrix.width) if (matrix[x, y]) frame[(y + 20) * 200 + x + 40] = 0
        shadowOf(camera).invokePreviewCallback(frame)
    }

    @Test
    fun refusedPermissionOffersSettingsAndExit() {
        openScanner(grant = false)
        rule.until { shadowOf(rule.activity).lastRequestedPermission != null }
        val request = shadowOf(rule.activity).lastRequestedPermission
        rule.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        rule.onNodeWithText("Grant in settings").performClick()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(rule.activity).nextStartedActivity.action)
        rule.onNodeWithText("Exit").performClick()
        rule.waitForText("Search in the list")
    }

    @Test
    fun scannedCodeIsLookedUpStoredAndOpened() {
        startRegistry().use {
            openScanner()
            scan("4601234567890")
            rule.waitFor(hasText("Aspirin") and hasText("Product name"))
            val medicine = runBlocking { database.medicineDAO().getFlow("").first() }.single()
            assertEquals("Aspirin", medicine.productName)
            assertTrue(File(rule.activity.imagesDir, medicine.image!!).exists())
            assertTrue(shadowOf(rule.activity.getSystemService(Vibrator::class.java)).milliseconds > 0)
        }
    }

    @Test
    fun noConnectionOffersAddingByHand() {
        preferences.set(Preferences.KEY_REGISTRY_URL, "http://127.0.0.1:9")
        openScanner()
        scan("4601234567890")
        rule.waitForText("Connection error")
        rule.onNodeWithText("Yes").performClick()
        rule.waitForText("4601234567890")
        rule.onNodeWithText("Product name").assertExists()
    }

    @Test
    fun unknownCodeShowsTheErrorAndScanningGoesOn() {
        startRegistry().use {
            openScanner()
            scan("1111")
            rule.waitForText("The registry does not know this code")
        }
    }

    @Test
    fun manualAddOpensAnEmptyCard() {
        openScanner()
        rule.onNodeWithText("Add manually").performClick()
        rule.onNodeWithText("Product name").assertExists()
    }

    @Test
    fun downloadsSkipFailingAddressesAndImagesOffGiveTheFormIcon() {
        startRegistry().use { server ->
            val base = "http://127.0.0.1:${server.address.port}/images/"
            val dir = rule.activity.imagesDir
            val files = runBlocking { getMedicineImages(1, "Tablets", dir, listOf(base + "missing.png", base + "spray.png")) }
            assertEquals(1, files.size)
            assertTrue(File(dir, files.single().uri).length() > 0)
            preferences.set(Preferences.KEY_DOWNLOAD_IMAGES, false)
            val icon = runBlocking { getMedicineImages(1, "Tablets", dir, listOf(base + "spray.png")) }
            assertEquals(listOf(DrugType.TABLETS.name), icon.map { it.uri })
        }
    }
}
