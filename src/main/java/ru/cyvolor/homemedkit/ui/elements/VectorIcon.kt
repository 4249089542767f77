package ru.cyvolor.homemedkit.ui.elements

import androidx.annotation.DrawableRes
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarVisuals
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.painterResource

@Composable
fun VectorIcon(@DrawableRes id: Int, modifier: Modifier = Modifier, tint: Color = LocalContentColor.current) =
    Icon(painterResource(id), LocalResources.current.getResourceEntryName(id).removePrefix("vector_"), modifier, tint)

@Composable
fun IconButton(onClick: () -> Unit, content: @Composable () -> Unit) =
    androidx.compose.material3.IconButton(onClick, content = content)

class CustomSnackbar(
    override val message: String,
    val containerColor: Color,
    val contentColor: Color,
    override val actionLabel: String? = null,
    override val withDismissAction: Boolean = false,
    override val duration: SnackbarDuration = SnackbarDuration.Short,
) : SnackbarVisuals
