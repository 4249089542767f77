/*
 * Shows dot-decimal amounts with commas, changing only the displayed text and not the stored
 * value.
 */
package ru.cyvolor.homemedkit.utils

import androidx.compose.foundation.text.input.OutputTransformation
import androidx.compose.foundation.text.input.TextFieldBuffer

object DecimalAmountOutputTransformation : OutputTransformation {
    override fun TextFieldBuffer.transformOutput() {
        // For example, "2.5" is shown as "2,5", the reverse of what the input transformation
        // stores.
        for (i in length - 1 downTo 0) {
            if (charAt(i) == '.') {
                replace(i, i + 1, ",")
            }
        }
    }
}
