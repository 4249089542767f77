/*
 * Drives the medicine card and the medicines list. The card keeps its editable text in
 * TextFieldStates and everything else in a MedicineState flow. For an existing id it loads the
 * record, its images and its kits at start. save writes the medicine back, clears its image and
 * kit rows, waits for a task to finish, then switches to view mode. Images come from the gallery,
 * compressed into the app folder, or from the registry; fetch and reloadImages query the registry
 * by the stored code. The list view model re-queries whenever the search text changes.
 */
package ru.cyvolor.homemedkit.models.viewModels

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.foundation.text.input.setTextAndPlaceCursorAtEnd
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.cyvolor.homemedkit.R
import ru.cyvolor.homemedkit.data.dto.Kit
import ru.cyvolor.homemedkit.data.dto.Medicine
import ru.cyvolor.homemedkit.models.states.MedicineState
import ru.cyvolor.homemedkit.network.MedicineResponse
import ru.cyvolor.homemedkit.network.Network
import ru.cyvolor.homemedkit.utils.di.database
import ru.cyvolor.homemedkit.utils.enums.DoseType
import ru.cyvolor.homemedkit.utils.getMedicineImages

class MedicineViewModel(medicineId: Long, cis: String, duplicate: Boolean) : ViewModel() {
    val dao = database.medicineDAO()
    val daoK = database.kitDAO()
    val kits = daoK.getFlow()

    /** Id of the stored record; 0 for a new card. */
    var id = medicineId
        private set
    /**
     * default starts true for an existing record, so the card opens read-only; a new card opens
     * editable.
     */
    val state = MutableStateFlow(MedicineState(cis = cis, default = medicineId != 0L))
    val currentState get() = state.value

    /** String resources to show in the snackbar. */
    val events = MutableSharedFlow<Int>(extraBufferCapacity = 1)

    val productName = TextFieldState()
    val nameAlias = TextFieldState()
    val prodFormNormName = TextFieldState()
    val prodAmount = TextFieldState()
    val expDate = TextFieldState()

    init {
        if (medicineId != 0L) viewModelScope.launch {
            dao.getById(medicineId)?.let { m ->
                fill(m.productName, m.nameAlias, m.prodFormNormName, m.prodAmount, m.doseType, m.cis)
                // expDate is in epoch milliseconds; dividing by 86,400,000 gives the epoch day,
                // e.g. 172,800,000 ms gives day 2, and it is shown as yyyy-MM-dd text, the format
                // save parses back.
                if (m.expDate >= 0) expDate.setTextAndPlaceCursorAtEnd(LocalDate.ofEpochDay(m.expDate / 86_400_000).toString())
                // Images and kits are loaded only for an existing id; a new card keeps the empty
                // lists.
                state.update { it.copy(structure = m.structure, images = dao.getImages(medicineId), kits = daoK.getMedicineKits(medicineId)) }
            }
            // Runs after loading, so the copy keeps the loaded fields but gets id 0 and an
            // editable state.
            if (duplicate) duplicate()
        }
    }

    private fun fill(name: String, alias: String, form: String, amount: Double, doseType: DoseType, cis: String) {
        productName.setTextAndPlaceCursorAtEnd(name)
        nameAlias.setTextAndPlaceCursorAtEnd(alias)
        prodFormNormName.setTextAndPlaceCursorAtEnd(form)
        // An amount of 0.0 shows as an empty field; save turns an empty or unparsable field back
        // into 0.0.
        prodAmount.setTextAndPlaceCursorAtEnd(if (amount == 0.0) "" else amount.toString())
        state.update { it.copy(doseType = doseType, cis = cis) }
    }

    fun fill(response: MedicineResponse) {
        // The card's own code is kept, because the response carries none.
        fill(response.productName, response.nameAlias, response.prodFormNormName, response.prodAmount, response.doseType, currentState.cis)
        state.update { it.copy(structure = response.attributes) }
    }

    /**
     * The transform receives the current state as its receiver, as in addImages and addKit.
     */
    fun update(transform: MedicineState.() -> MedicineState) = state.update { it.transform() }

    fun setModifiable() = state.update { it.copy(default = false) }

    /** Turns this card into a new, unsaved one holding the same data. */
    fun duplicate() {
        // With id 0, the next save's upsert inserts a new row instead of replacing the original
        // one.
        id = 0L
        state.update { it.copy(default = false) }
    }

    fun save() {
        // A blank name is refused before anything is written.
        if (productName.text.isBlank()) {
            events.tryEmit(R.string.text_empty_product_name)
            return
        }
        viewModelScope.launch {
            // The date is read as UTC midnight, matching the division by days used when loading;
            // empty or unparsable text stores -1.
            val expiry = runCatching { LocalDate.parse(expDate.text).atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli() }
            // Keeping the returned row id makes later saves replace this row rather than insert
            // another.
            id = dao.upsert(
                Medicine(
                    id, currentState.cis, productName.text.toString(), nameAlias.text.toString(),
                    prodFormNormName.text.toString(), prodAmount.text.toString().toDoubleOrNull() ?: 0.0,
                    currentState.doseType, expiry.getOrDefault(-1L), currentState.structure,
                )
            )
            dao.deleteImages(id) // so that empty lists are stored too
            // Kit links are cleared the same way as images, before the task below runs.
            daoK.deleteMedicineKits(id)
            // The launched task is joined, so the card switches to view mode only after it
            // finishes.
            OnEventLaunchTask(this@MedicineViewModel, id).run(this).join()
            state.update { it.copy(default = true) }
        }
    }

    /**
     * Removes the medicine row, then its image and kit rows, then runs the file task with the
     * image folder.
     */
    fun delete(dir: File) = viewModelScope.launch {
        dao.delete(id)
        dao.deleteImages(id)
        daoK.deleteMedicineKits(id)
        DeleteImageFilesTask(this@MedicineViewModel, dir).run()
    }

    /**
     * Each uri is decoded and re-encoded as a JPEG at quality 80 under a random name in dir; the
     * new names are appended after the existing images only once every one has finished.
     */
    fun addImages(context: Context, uris: List<Uri>, dir: File) = viewModelScope.launch {
        val files = CompressImagesTask(uris) { uri ->
            withContext(Dispatchers.IO) {
                val name = "${UUID.randomUUID()}.jpg"
                val bitmap = context.contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it) }
                File(dir, name).outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 80, it) }
                name
            }
        }.run(this).awaitAll()
        update { copy(images = images + files) }
    }

    /**
     * The kit row is inserted at once, before the card is saved, and is added to the card's kit
     * list with its generated id.
     */
    fun addKit(title: String) = viewModelScope.launch {
        val kit = Kit(daoK.insert(Kit(title = title)), title)
        update { copy(kits = kits + kit) }
    }

    /** Registry's images for the code, or the form's icon. */
    fun reloadImages(dir: File) = viewModelScope.launch {
        // Any failure, or a code the registry does not know, gives null urls, which are passed on
        // together with the form name.
        val urls = runCatching { Network.getMedicine(currentState.cis)?.images }.getOrNull()
        val images = getMedicineImages(id, prodFormNormName.text.toString(), dir, urls)
        // The image rows are written at once under the current id, replacing that id's stored
        // images.
        dao.updateImages(images)
        state.update { it.copy(images = images.map { image -> image.uri }) }
    }

    /** Asks the registry again for a medicine stored without its data. */
    fun fetch() = viewModelScope.launch {
        // A found product fills the fields and makes the card editable so the user can save it;
        // null means not found, and any exception is reported as a connection failure.
        runCatching { Network.getMedicine(currentState.cis) }
            .onSuccess { response -> response?.let { fill(it); setModifiable() } ?: events.tryEmit(R.string.text_not_found) }
            .onFailure { events.tryEmit(R.string.text_connection_failed) }
    }
}

@OptIn(ExperimentalCoroutinesApi::class)
class MedicinesViewModel : ViewModel() {
    val search = MutableStateFlow("")
    /**
     * flatMapLatest drops the previous query's flow on each new search text.
     */
    val medicines = search.flatMapLatest { database.medicineDAO().getFlow(it) }
}
