/*
 * Accepts decimal amounts typed with a comma or a dot. Commas are stored as dots, and any edit
 * that does not parse as a Double is rejected.
 */
package ru.cyvolor.homemedkit.utils

import androidx.compose.foundation.text.input.InputTransformation
import androidx.compose.foundation.text.input.TextFieldBuffer

object DecimalAmountInputTransformation : InputTransformation {
    override fun TextFieldBuffer.transformInput() {
        for (i in length - 1 downTo 0) {
            if (charAt(i) == ',') {
                replace(i, i + 1, ".")
            }
        }
        val amount = toString()
        // The check runs after the replacement, so "1,5" is stored as "1.5" and kept. "1,5,"
        // becomes "1.5." and the whole edit is undone.
        if (amount.isNotEmpty() && amount.toDoubleOrNull() == null) {
            revertAllChanges()
        }
    }
}
