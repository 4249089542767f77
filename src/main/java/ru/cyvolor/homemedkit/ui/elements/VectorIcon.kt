package ru.cyvolor.homemedkit.ui.elements

import android.graphics.BitmapFactory
import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarVisuals
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import java.io.File
import ru.cyvolor.homemedkit.R
import ru.cyvolor.homemedkit.utils.enums.DrugType
import ru.cyvolor.homemedkit.utils.extensions.imagesDir

/**
 * The content description is the resource entry name without its "vector_" prefix, so vector_scan
 * is announced as "scan". This needs every icon resource to follow that naming.
 */
@Composable
fun VectorIcon(@DrawableRes id: Int, modifier: Modifier = Modifier, tint: Color = LocalContentColor.current) =
    Icon(painterResource(id), LocalResources.current.getResourceEntryName(id).removePrefix("vector_"), modifier, tint)

@Composable
fun IconButton(onClick: () -> Unit, content: @Composable () -> Unit) =
    androidx.compose.material3.IconButton(onClick, content = content)

/**
 * Carries its own container and content colours next to the standard visuals, so one host can
 * paint each message differently.
 */
class CustomSnackbar(
    override val message: String,
    val containerColor: Color,
    val contentColor: Color,
    override val actionLabel: String? = null,
    override val withDismissAction: Boolean = false,
    override val duration: SnackbarDuration = SnackbarDuration.Short,
) : SnackbarVisuals

/** A stored image file, or the icon of a drug form. */
@Composable
fun MedicineImage(image: String?, modifier: Modifier = Modifier.size(56.dp)) {
    val context = LocalContext.current
    // Decoding is keyed on the image name, so the file is read again only when the name changes,
    // not on every recomposition.
    val bitmap = remember(image) {
        // A null name, or a file that does not decode, yields null and falls through to the
        // drug-form icon.
        image?.let { BitmapFactory.decodeFile(File(context.imagesDir, it).path)?.asImageBitmap() }
    }
    // The same string serves as the content description and as the DrugType lookup key. A form
    // with no icon gets the generic unknown-type icon.
    if (bitmap != null) Image(bitmap, image, modifier)
    else Image(painterResource(DrugType.iconOf(image.orEmpty()) ?: R.drawable.vector_type_unknown), image, modifier)
}
