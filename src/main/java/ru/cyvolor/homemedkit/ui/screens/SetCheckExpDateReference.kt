/*
 * Wraps a Preferences instance as a (Boolean) -> Unit and passes each call's value straight to
 * setCheckExpDate.
 */
package ru.cyvolor.homemedkit.ui.screens

import ru.cyvolor.homemedkit.utils.Preferences

private class SetCheckExpDateReference(
    private val receiver: Preferences,
) : (Boolean) -> Unit {
    override fun invoke(checkExpDate: Boolean) {
        receiver.setCheckExpDate(checkExpDate)
    }
}
