package ru.cyvolor.homemedkit

import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.cyvolor.homemedkit.data.dto.Image
import ru.cyvolor.homemedkit.data.dto.Medicine
import ru.cyvolor.homemedkit.models.viewModels.MedicineViewModel
import ru.cyvolor.homemedkit.utils.di.database
import ru.cyvolor.homemedkit.utils.extensions.imagesDir

@RunWith(RobolectricTestRunner::class)
class MedicinesTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val dao get() = database.medicineDAO()
    private val dir get() = rule.activity.imagesDir

    private fun store(name: String, vararg images: String, cis: String = "") = runBlocking {
        dao.upsert(Medicine(productName = name, prodFormNormName = "Tablets", cis = cis)).also { id ->
            dao.updateImages(images.mapIndexed { i, uri -> Image(medicineId = id, order = i, uri = uri) })
        }
    }

    private fun stored() = runBlocking { dao.getFlow("").first() }

    private fun open(name: String) {
        rule.waitForText(name)
        rule.onNodeWithText(name).performClick()
        rule.waitForText("Product name")
    }

    private fun menu(item: String) {
        rule.onNodeWithContentDescription("more").performClick()
        rule.onNodeWithText(item).performClick()
    }

    private fun field(label: String) = rule.onNode(hasText(label) and hasSetTextAction())

    @Test
    fun listFiltersByNameAndOpensCards() {
        store("Aspirin")
        store("Ibuprofen")
        rule.waitForText("Ibuprofen")
        field("Search in the list").performTextInput("Asp")
        rule.until { rule.onAllNodes(hasText("Ibuprofen")).fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithContentDescription("Clear").performClick()
        open("Ibuprofen")
        rule.waitFor(hasText("Ibuprofen") and hasText("Product name"))
    }

    @Test
    fun newMedicineSavesAndRefusesAnEmptyName() {
        rule.onNodeWithContentDescription("add").performClick()
        rule.onNodeWithContentDescription("save").performClick()
        rule.waitForText("Enter the product name")
        assertTrue(stored().isEmpty())
        field("Product name").performTextInput("Aspirin")
        field("Stock amount").performTextInput("2,5")
        rule.onNodeWithContentDescription("save").performClick()
        rule.waitFor(hasContentDescription("more"))
        assertEquals(2.5, stored().single().prodAmount, 0.0)
    }

    @Test
    fun editSavesAndLeavingUnsavedAsks() {
        val id = store("Aspirin")
        open("Aspirin")
        menu("Edit")
        field("Product name").performTextReplacement("Aspirin forte")
        rule.onNodeWithContentDescription("arrow_back").performClick()
        rule.onNodeWithText("The medicine is not saved. Exit anyway?").assertExists()
        rule.onNodeWithText("Stay").performClick()
        rule.onNodeWithContentDescription("save").performClick()
        rule.until { runBlocking { dao.getById(id) }?.productName == "Aspirin forte" }
    }

    @Test
    fun deleteRemovesTheMedicineAndFilesNoOneElseUses() {
        File(dir, "own.jpg").writeText("x")
        File(dir, "shared.jpg").writeText("x")
        val id = store("Aspirin", "own.jpg", "shared.jpg")
        store("Copy", "shared.jpg")
        open("Aspirin")
        menu("Delete")
        rule.onNodeWithText("Delete").performClick()
        rule.until { !File(dir, "own.jpg").exists() }
        assertTrue(File(dir, "shared.jpg").exists())
        assertEquals(null, runBlocking { dao.getById(id) })
        assertEquals(listOf("Copy"), stored().map { it.productName })
    }

    @Test
    fun duplicateStoresASecondRecordAndLeavesTheFirst() {
        val id = store("Aspirin", "a.jpg")
        open("Aspirin")
        menu("Duplicate")
        field("Product name").performTextReplacement("Aspirin 2")
        rule.onNodeWithContentDescription("save").performClick()
        rule.until { stored().map { it.image } == listOf("a.jpg", "a.jpg") }
        assertEquals("Aspirin", runBlocking { dao.getById(id) }?.productName)
    }

    @Test
    fun picturesAreCompressedIntoTheImageFolderAndSavedInOrder() {
        val id = store("Aspirin", "old.jpg")
        val uris = listOf("one", "two").map { name ->
            File(rule.activity.cacheDir, "$name.png").apply {
                outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
            }.let(Uri::fromFile)
        }
        val model = MedicineViewModel(id, "", false)
        rule.until { model.currentState.images == listOf("old.jpg") }
        model.setModifiable()
        model.addImages(rule.activity, uris, dir)
        rule.until { model.currentState.images.size == 3 }
        model.update { copy(images = images - "old.jpg") }
        model.save()
        rule.until { runBlocking { dao.getImages(id) }.size == 2 }
        val files = runBlocking { dao.getImages(id) }
        assertEquals(model.currentState.images, files)
        assertTrue(files.all { File(dir, it).length() > 0 })
    }

    @Test
    fun kitsAreCreatedPickedAndSaved() {
        val id = store("Aspirin")
        open("Aspirin")
        menu("Edit")
        field("Kit").performTextInput("Travel")
        rule.onNodeWithText("Add").performScrollTo().performClick()
        rule.waitForText("Travel")
        rule.onNodeWithContentDescription("save").performClick()
        rule.until { runBlocking { database.kitDAO().getMedicineKits(id) }.map { it.title } == listOf("Travel") }
    }

    @Test
    fun downloadPhotosStoresTheRegistryImages() {
        startRegistry().use {
            val id = store("Aspirin", cis = "4601234567890")
            open("Aspirin")
            menu("Download photos")
            rule.until { runBlocking { dao.getImages(id) }.isNotEmpty() }
            val files = runBlocking { dao.getImages(id) }
            assertEquals(1, files.size)
            assertTrue(File(dir, files.single()).length() > 0)
        }
    }

    @Test
    fun updateFillsAMedicineStoredWithoutRegistryData() {
        startRegistry().use {
            val id = store("Unknown pack", cis = "4601234567890")
            open("Unknown pack")
            rule.waitForText("Update")
            rule.onNodeWithText("Update").performClick()
            rule.waitForText("Acetylsalicylic acid")
            rule.onNodeWithContentDescription("save").performClick()
            rule.until { runBlocking { dao.getById(id) }?.productName == "Aspirin" }
        }
    }

    @Test
    fun newIntakeOpensForThisMedicine() {
        store("Aspirin")
        open("Aspirin")
        rule.onNodeWithContentDescription("medicine").performClick()
        rule.waitForText("Intake")
    }
}
