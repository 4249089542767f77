package ru.cyvolor.homemedkit.models.viewModels

import java.io.File
import ru.cyvolor.homemedkit.models.states.MedicineState

class DeleteImageFilesTask(
    private val model: MedicineViewModel,
    private val dir: File
) {
    suspend fun run() {
        (model.currentState as MedicineState).images.forEach {
            // Deletes a file only when no stored record still refers to it, so images shared with
            // other records survive.
            if (model.dao.getImageCount(it) == 0)
                File(dir, it).delete()
        }
    }
}
