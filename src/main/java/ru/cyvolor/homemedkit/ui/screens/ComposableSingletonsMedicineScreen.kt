package ru.cyvolor.homemedkit.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarData
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldLabelScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource

import ru.cyvolor.homemedkit.R
import ru.cyvolor.homemedkit.ui.elements.CustomSnackbar
import ru.cyvolor.homemedkit.ui.elements.VectorIcon

/**
 * Holds fixed composable lambdas as single shared instances, so each use passes the same object
 * instead of allocating a new one per recomposition.
 */
internal object `ComposableSingletons$MedicineScreenKt` {
    /**
     * Empty content draws nothing but still fills a slot that requires a composable.
     */
    val `lambda$-1139069292`: @Composable () -> Unit = {}
    val `lambda$-377187981`: @Composable () -> Unit = {}
    /**
     * The cast throws ClassCastException unless every snackbar shown through this host was given
     * CustomSnackbar visuals, so plain string messages must not reach it. The colors come from
     * those visuals rather than the theme.
     */
    val `lambda$-603751257`: @Composable (SnackbarData) -> Unit = { snackbarData: SnackbarData ->
        (snackbarData.visuals as CustomSnackbar).run {
            Snackbar(
                snackbarData = snackbarData,
                containerColor = containerColor,
                contentColor = contentColor
            )
        }
    }
    val `lambda$-2019147382`: @Composable () -> Unit = {
        Text(text = stringResource(id = R.string.text_update))
    }
    val `lambda$-1896243445`: @Composable () -> Unit = {
        VectorIcon(id = R.drawable.vector_refresh)
    }
    /**
     * The receiver lets this label be passed straight to a text field's label slot.
     */
    val `lambda$265274114`: @Composable TextFieldLabelScope.() -> Unit = {
        Text(text = stringResource(id = R.string.text_medicine_product_name))
    }
    val `lambda$1115891801`: @Composable () -> Unit = {
        VectorIcon(id = R.drawable.vector_clear)
    }
    val `lambda$-2129206280`: @Composable () -> Unit = {
        VectorIcon(id = R.drawable.vector_clear)
    }
    val `lambda$123481521`: @Composable () -> Unit = {
        Text(text = stringResource(id = R.string.text_images))
    }
    /**
     * The RowScope receiver matches button content, which lays its children out in a row.
     */
    val `lambda$-860248022`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.text_save))
    }
    val `lambda$-1701861489`: @Composable () -> Unit = {
        VectorIcon(id = R.drawable.vector_delete)
    }
    val `lambda$233187750`: @Composable () -> Unit = {
        VectorIcon(id = R.drawable.vector_menu)
    }
    val `lambda$-1800322995`: @Composable () -> Unit = {}
    val `lambda$1095690699`: @Composable () -> Unit = {}
    val `lambda$-401369393`: @Composable () -> Unit = {
        Text(text = stringResource(id = R.string.text_set_image))
    }
    /**
     * The white tint is fixed and does not follow the theme, so it stays visible only on a dark
     * backdrop behind it.
     */
    val `lambda$-1886668908`: @Composable () -> Unit = {
        VectorIcon(id = R.drawable.vector_arrow_back, modifier = Modifier, tint = Color.White)
    }
    val `lambda$500967485`: @Composable () -> Unit = {
        VectorIcon(id = R.drawable.vector_flash, modifier = Modifier, tint = Color.White)
    }
    val `lambda$-1151276417`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.text_exit))
    }
    val `lambda$-1580934723`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.text_stay))
    }
    /**
     * Uses bodyLarge so the message reads as body text instead of the dialog's default text style.
     */
    val `lambda$-1670608137`: @Composable () -> Unit = {
        Text(
            text = stringResource(id = R.string.text_not_saved_medicine),
            style = MaterialTheme.typography.bodyLarge
        )
    }
}
