/*
 * Holds fixed composable lambdas for the medicine screen: empty slots, texts read from string
 * resources and vector icons. Each is built once as a val, so every use gets the same instance
 * rather than a new lambda. None of them keeps state; each reads only its resource ID and, for the
 * last text, the current theme's typography.
 */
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

internal object ComposableSingletonsMedicineScreen {
    val emptyContent: @Composable () -> Unit = {}
    val emptyContent2: @Composable () -> Unit = {}
    /**
     * Casts the snackbar's visuals to CustomSnackbar to take its container and content colours;
     * any other visuals type makes the cast throw ClassCastException.
     */
    val customSnackbar: @Composable (SnackbarData) -> Unit = { snackbarData: SnackbarData ->
        (snackbarData.visuals as CustomSnackbar).run {
            Snackbar(
                snackbarData = snackbarData,
                containerColor = containerColor,
                contentColor = contentColor
            )
        }
    }
    val updateText: @Composable () -> Unit = {
        Text(text = stringResource(id = R.string.text_update))
    }
    val refreshIcon: @Composable () -> Unit = {
        VectorIcon(id = R.drawable.vector_refresh)
    }
    /**
     * The TextFieldLabelScope receiver lets this lambda fill a text field's label slot, which a
     * plain lambda type would not match.
     */
    val productNameLabel: @Composable TextFieldLabelScope.() -> Unit = {
        Text(text = stringResource(id = R.string.text_medicine_product_name))
    }
    val clearIcon: @Composable () -> Unit = {
        VectorIcon(id = R.drawable.vector_clear)
    }
    val clearIcon2: @Composable () -> Unit = {
        VectorIcon(id = R.drawable.vector_clear)
    }
    val imagesText: @Composable () -> Unit = {
        Text(text = stringResource(id = R.string.text_images))
    }
    /**
     * The RowScope receiver matches slots that lay their content out in a row, such as Material 3
     * button content.
     */
    val saveText: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.text_save))
    }
    val deleteIcon: @Composable () -> Unit = {
        VectorIcon(id = R.drawable.vector_delete)
    }
    val menuIcon: @Composable () -> Unit = {
        VectorIcon(id = R.drawable.vector_menu)
    }
    val emptyContent3: @Composable () -> Unit = {}
    val emptyContent4: @Composable () -> Unit = {}
    val setImageText: @Composable () -> Unit = {
        Text(text = stringResource(id = R.string.text_set_image))
    }
    /**
     * Passes a plain Modifier and an explicit white tint, while the icons above pass only a
     * drawable ID.
     */
    val backIcon: @Composable () -> Unit = {
        VectorIcon(id = R.drawable.vector_arrow_back, modifier = Modifier, tint = Color.White)
    }
    val flashIcon: @Composable () -> Unit = {
        VectorIcon(id = R.drawable.vector_flash, modifier = Modifier, tint = Color.White)
    }
    val exitText: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.text_exit))
    }
    val stayText: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.text_stay))
    }
    /**
     * The bodyLarge style is read from MaterialTheme when this composes, so it follows the theme
     * around the call site.
     */
    val notSavedText: @Composable () -> Unit = {
        Text(
            text = stringResource(id = R.string.text_not_saved_medicine),
            style = MaterialTheme.typography.bodyLarge
        )
    }
}
