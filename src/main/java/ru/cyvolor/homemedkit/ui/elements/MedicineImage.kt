package ru.cyvolor.homemedkit.ui.elements

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import java.io.File
import ru.cyvolor.homemedkit.R
import ru.cyvolor.homemedkit.utils.enums.DrugType
import ru.cyvolor.homemedkit.utils.extensions.imagesDir

/** A stored image file, or the icon of a drug form. */
@Composable
fun MedicineImage(image: String?, modifier: Modifier = Modifier.size(56.dp)) {
    val context = LocalContext.current
    val bitmap = remember(image) {
        image?.let { BitmapFactory.decodeFile(File(context.imagesDir, it).path)?.asImageBitmap() }
    }
    if (bitmap != null) Image(bitmap, image, modifier)
    else Image(painterResource(DrugType.iconOf(image.orEmpty()) ?: R.drawable.vector_type_unknown), image, modifier)
}
