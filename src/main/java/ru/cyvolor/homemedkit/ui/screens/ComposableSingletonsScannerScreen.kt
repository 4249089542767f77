/*
 * Holds composable lambdas as properties of one object, so each lambda is created once, on first
 * access, and the same instance is reused on every recomposition. Lambdas with a RowScope receiver
 * fit only row-scoped slots, such as button content; the others fit plain composable slots. Text
 * is looked up from string resources during composition.
 */
package ru.cyvolor.homemedkit.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarData
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import ru.cyvolor.homemedkit.R
import ru.cyvolor.homemedkit.ui.elements.VectorIcon

// Composable lambdas shared by the scanner screen
internal object ComposableSingletonsScannerScreen {
    /**
     * Colors are read from the theme inside the lambda, so they match the theme wherever the
     * snackbar is shown.
     */
    val errorSnackbar: @Composable (SnackbarData) -> Unit = {
        Snackbar(
            snackbarData = it,
            containerColor = MaterialTheme.colorScheme.errorContainer,
            contentColor = MaterialTheme.colorScheme.onErrorContainer,
        )
    }

    /**
     * The white tint is fixed and does not follow the theme.
     */
    val flashIcon: @Composable () -> Unit = {
        VectorIcon(R.drawable.vector_flash, Modifier, Color.White)
    }

    val exitText: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.text_exit)
        )
    }

    val grantText: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.text_grant)
        )
    }

    val yesText: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.text_yes)
        )
    }

    val noText: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.text_no)
        )
    }

    val connectionErrorTitle: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.text_connection_error)
        )
    }

    /**
     * Uses VectorIcon's default modifier and tint, unlike flashIcon.
     */
    val infoIcon: @Composable () -> Unit = {
        VectorIcon(R.drawable.vector_info)
    }

    /**
     * The only text here with its own style; the others take the style of where they are placed.
     */
    val manualAddText: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.manual_add),
            style = MaterialTheme.typography.bodyLarge
        )
    }

    val grantFullText: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.text_permission_grant_full)
        )
    }
}
