/*
 * Builds image records for a medicine from downloaded images, falling back to a drug-form icon.
 * The file also has a helper that shifts every character of a string.
 */
package ru.cyvolor.homemedkit.utils

import java.io.File

import ru.cyvolor.homemedkit.data.dto.Image
import ru.cyvolor.homemedkit.network.Network
import ru.cyvolor.homemedkit.utils.di.preferences
import ru.cyvolor.homemedkit.utils.enums.DrugType

suspend fun getMedicineImages(
    medicineId: Long,
    form: String?,
    directory: File?,
    urls: List<String>?,
): List<Image> {
    // Tries a download only when the image-fetch preference is on and at least one URL is given.
    val list = buildList<String> {
        if (preferences.imageFetch) {
            if (!urls.isNullOrEmpty()) {
                this += Network.getImage(directory, urls)
            }
        }
    }
    // Without downloaded images, fall back to the icon for the drug form
    if (list.isEmpty()) return listOf(Image(medicineId = medicineId, uri = DrugType.setIcon(form)))
    return list.map { Image(medicineId = medicineId, uri = it) }
}

/**
 * Adds the shift to each character code, so with the default 10 'a' becomes 'k'. Calling it again
 * with the negated shift restores the input.
 */
fun shiftCipher(input: String, shift: Int = 10): String {
    return input.map { char -> char + shift }.joinToString("")
}
