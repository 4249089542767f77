/*
 * Holds ready-made composable lambdas for the intakes screen: two vector icons, button labels that
 * take a RowScope receiver, and plain titles or texts. Each value is built once, when the object
 * is first used, so every read returns the same lambda instance. The string lookup inside each
 * lambda still runs again on every composition of the caller.
 */
package ru.cyvolor.homemedkit.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import ru.cyvolor.homemedkit.R
import ru.cyvolor.homemedkit.ui.elements.VectorIcon

// Shared, state-free composable lambdas of the intakes screen (icons, dialog buttons and titles)
internal object ComposableSingletonsIntakesScreen {
    internal val dateRangeIcon: @Composable () -> Unit = {
        VectorIcon(R.drawable.vector_date_range)
    }

    internal val addIcon: @Composable () -> Unit = {
        VectorIcon(R.drawable.vector_add)
    }

    /**
     * The RowScope receiver matches the content slot of Material3 buttons, so these labels can be
     * passed straight in as button content.
     */
    internal val goToText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.text_go_to))
    }

    /**
     * The cancel, save and confirm labels repeat, one for each dialog button.
     */
    internal val cancelText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.text_cancel))
    }

    internal val confirmText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.text_confirm))
    }

    internal val cancelText2: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.text_cancel))
    }

    /**
     * Titles have no receiver, so they fit slots typed as plain composable lambdas rather than
     * button content.
     */
    internal val editTitle: @Composable () -> Unit = {
        Text(stringResource(R.string.text_edit))
    }

    internal val saveText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.text_save))
    }

    internal val cancelText3: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.text_cancel))
    }

    /**
     * Modifier.width sets the label to exactly the default minimum width of an outlined text
     * field, however long or short the string is.
     */
    internal val addText: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.text_add),
            modifier = Modifier.width(OutlinedTextFieldDefaults.MinWidth)
        )
    }

    internal val saveText2: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.text_save))
    }

    internal val cancelText4: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.text_cancel))
    }

    internal val deleteText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.text_delete))
    }

    internal val saveText3: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.text_save))
    }

    internal val cancelText5: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.text_cancel))
    }

    /**
     * This uses the same fixed width as addText, so the two labels render at one size.
     */
    internal val editText: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.text_edit),
            modifier = Modifier.width(OutlinedTextFieldDefaults.MinWidth)
        )
    }

    internal val confirmText2: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.text_confirm))
    }

    internal val cancelText6: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.text_cancel))
    }

    internal val attentionTitle: @Composable () -> Unit = {
        Text(stringResource(R.string.text_attention))
    }

    /**
     * The typography is read from MaterialTheme during composition, so this text follows whatever
     * theme encloses the caller.
     */
    internal val confirmDeletionText: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.text_confirm_deletion_int),
            style = MaterialTheme.typography.bodyLarge
        )
    }
}

