/*
 * Deletes the current state's image files from dir, but only those with a dao image count of zero.
 */
package ru.cyvolor.homemedkit.models.viewModels

import java.io.File

class DeleteImageFilesTask(
    private val model: MedicineViewModel,
    private val dir: File
) {
    suspend fun run() {
        model.currentState.images.forEach {
            // Files that still have a nonzero count are kept, and the result of delete is ignored.
            if (model.dao.getImageCount(it) == 0)
                File(dir, it).delete()
        }
    }
}
