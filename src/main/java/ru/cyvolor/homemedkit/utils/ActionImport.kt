/*
 * Wraps an activity result launcher and a fixed input value, so each launch call passes that
 * value.
 */
package ru.cyvolor.homemedkit.utils

import androidx.activity.compose.ManagedActivityResultLauncher

class ActionImport<I>(
    private val launcher: ManagedActivityResultLauncher<I, *>,
    private val mimeType: I,
) {
    fun launch() {
        launcher.launch(mimeType)
    }
}
