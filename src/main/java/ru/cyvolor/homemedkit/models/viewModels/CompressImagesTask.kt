/*
 * Starts one compression coroutine per image URI in the given scope and returns the results
 * without awaiting them.
 */
package ru.cyvolor.homemedkit.models.viewModels

import android.net.Uri
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

class CompressImagesTask(
    private val images: List<Uri>,
    private val onCompress: suspend (Uri) -> String
) {
    fun run(scope: CoroutineScope): List<Deferred<String>> {
        // The deferred results keep the input order.
        return images.map { scope.async { onCompress(it) } }
    }
}
