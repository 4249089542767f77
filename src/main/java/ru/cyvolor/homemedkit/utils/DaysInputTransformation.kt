/*
 * Lets a text field hold only a positive whole number or nothing.
 */
package ru.cyvolor.homemedkit.utils

import androidx.compose.foundation.text.input.InputTransformation
import androidx.compose.foundation.text.input.TextFieldBuffer

object DaysInputTransformation : InputTransformation {
    override fun TextFieldBuffer.transformInput() {
        val days = toString()
        if (days.isNotEmpty()) {
            val input = days.toIntOrNull()
            // Text that is not a number, "0", "-3" or a value beyond Int range undoes the edit. An
            // empty field is still allowed.
            if (input == null || input <= 0) revertAllChanges()
        }
    }
}
