/*
 * Turns camera frames into stored medicines. Each frame is decoded off the main thread with ZXing
 * for a fixed set of barcode formats, and the busy flag drops later frames while one frame or its
 * lookup is in progress. A decoded code is looked up in the registry. A known product is stored
 * with its images and its id emitted; an unknown one emits 0; a connection error is parked in
 * connectionError. After any decoded code, busy stays set, so scanning pauses until resume is
 * called.
 */
package ru.cyvolor.homemedkit.models.viewModels

import android.os.VibrationEffect
import android.os.Vibrator
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.cyvolor.homemedkit.data.dto.Medicine
import ru.cyvolor.homemedkit.network.Network
import ru.cyvolor.homemedkit.utils.di.database
import ru.cyvolor.homemedkit.utils.di.preferences
import ru.cyvolor.homemedkit.utils.getMedicineImages

class ScannerViewModel(private val dir: File, private val vibrator: Vibrator) : ViewModel() {
    /**
     * TRY_HARDER spends more time on each frame in exchange for better accuracy.
     */
    private val reader = MultiFormatReader().apply {
        setHints(mapOf(
            DecodeHintType.POSSIBLE_FORMATS to listOf(
                BarcodeFormat.DATA_MATRIX, BarcodeFormat.QR_CODE, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.CODE_128,
            ),
            DecodeHintType.TRY_HARDER to true,
        ))
    }
    /**
     * Set by onFrame; cleared only by a frame with no code or by resume.
     */
    private var busy = false

    /** A code whose lookup found no connection, waiting for the manual-add answer. */
    val connectionError = MutableStateFlow<String?>(null)

    /** Id of the medicine stored for a scanned code, or 0 when the registry does not know the code. */
    val results = MutableSharedFlow<Long>(extraBufferCapacity = 1)

    /** Decodes a camera frame (NV21: its luminance plane comes first); frames are dropped while one is handled. */
    fun onFrame(data: ByteArray, width: Int, height: Int) {
        if (busy) return
        busy = true
        viewModelScope.launch {
            val code = withContext(Dispatchers.Default) {
                runCatching {
                    // The crop is the whole frame (offsets 0, 0 and the full size), so only the
                    // first width × height bytes are read as luminance, e.g. 307,200 bytes for
                    // 640×480; a frame with no code throws inside runCatching and becomes null.
                    reader.decodeWithState(BinaryBitmap(HybridBinarizer(PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false)))).text
                }.getOrNull()
            }
            // Only an undecodable frame frees the flag here; a decoded code keeps it set through
            // the lookup and after.
            if (code == null) busy = false else lookup(code)
        }
    }

    private suspend fun lookup(code: String) {
        // A 100 ms vibration at the default amplitude, only when the setting is on.
        if (preferences.vibrateOnScan) vibrator.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE))
        try {
            // An unknown code emits 0 and returns without storing anything.
            val response = Network.getMedicine(code) ?: return results.emit(0L)
            val dao = database.medicineDAO()
            // The id is left at its default of 0, so each scan inserts a fresh row, even for a
            // code already stored.
            val id = dao.upsert(
                Medicine(
                    cis = code, productName = response.productName, nameAlias = response.nameAlias,
                    prodFormNormName = response.prodFormNormName, prodAmount = response.prodAmount,
                    doseType = response.doseType, structure = response.attributes,
                )
            )
            // The new images replace any for this id, using the new id and the response's form
            // name and addresses.
            dao.updateImages(getMedicineImages(id, response.prodFormNormName, dir, response.images))
            results.emit(id)
        } catch (_: IOException) {
            // Only IOException is caught; the code is kept for the manual-add prompt and busy
            // stays set.
            connectionError.value = code
        }
    }

    /**
     * Clears the prompt and lets frames be handled again.
     */
    fun resume() {
        connectionError.value = null
        busy = false
    }
}
