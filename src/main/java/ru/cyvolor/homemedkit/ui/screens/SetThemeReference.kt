/*
 * Wraps a Preferences instance as a (Theme) -> Unit and passes each call's theme straight to
 * setTheme.
 */
package ru.cyvolor.homemedkit.ui.screens

import ru.cyvolor.homemedkit.utils.Preferences
import ru.cyvolor.homemedkit.utils.enums.Theme

private class SetThemeReference(
    private val receiver: Preferences,
) : (Theme) -> Unit {
    override fun invoke(theme: Theme) {
        receiver.setTheme(theme)
    }
}
