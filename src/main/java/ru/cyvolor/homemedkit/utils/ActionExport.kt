/*
 * Wraps an activity result launcher so one call starts it with the stored file name as input.
 */
package ru.cyvolor.homemedkit.utils

import androidx.activity.compose.ManagedActivityResultLauncher

class ActionExport(
    private val launcher: ManagedActivityResultLauncher<String, *>,
    private val fileName: String,
) {
    fun launch() {
        launcher.launch(fileName)
    }
}
