/*
 * Saves a medicine's kit links and its ordered images in two concurrent coroutines, and returns
 * only the image job.
 */
package ru.cyvolor.homemedkit.models.viewModels

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import ru.cyvolor.homemedkit.data.dto.Image
import ru.cyvolor.homemedkit.data.dto.MedicineKit

class OnEventLaunchTask(
    private val model: MedicineViewModel,
    private val id: Long
) {
    fun run(scope: CoroutineScope): Job {
        // This launch is not returned, so a caller that joins the result does not wait for the kit
        // pinning.
        scope.launch {
            model.daoK.pinKit(model.currentState.kits.map {
                MedicineKit(
                    id,
                    it.kitId
                )
            })
        }
        return scope.launch {
            // Each image's order is its list index, so the third URI gets order 2.
            model.dao.updateImages(model.currentState.images.mapIndexed { index, s ->
                Image(
                    medicineId = id,
                    order = index,
                    uri = s
                )
            })
        }
    }
}
