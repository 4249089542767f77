/*
 * Renders the action buttons of a top bar in one of two modes chosen by isDefault. In default mode
 * it shows an optional navigate button and an overflow button that opens a dropdown of duplicate,
 * edit, reload-photos and delete items. Otherwise it shows only a save button. The menu's open
 * flag is local state, and most item callbacks are wrapped so they run the action and then close
 * the menu.
 */
package ru.cyvolor.homemedkit.ui.elements

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.DropdownMenuGroup
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.DropdownMenuPopup
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MenuDefaults
import androidx.compose.material3.OutlinedIconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import ru.cyvolor.homemedkit.R

@Composable
fun TopBarActions(
    isDefault: Boolean,
    setModifiable: () -> Unit,
    onSave: () -> Unit,
    onShowDialog: () -> Unit,
    onReloadImages: (() -> Unit)? = null,
    onDuplicate: (() -> Unit)? = null,
    onNavigate: (() -> Unit)? = null
) {
    if (isDefault) {
        // Whether the overflow menu is open. It is remembered inside the isDefault branch, so it
        // is dropped whenever that branch leaves composition and starts again as false (closed).
        var state by remember {
            mutableStateOf(false)
        }
        if (onNavigate != null) {
            FilledIconButton(
                onNavigate,
                IconButtonDefaults.shapes()
            ) {
                VectorIcon(R.drawable.vector_medicine)
            }
        }
        // Toggles the menu, so tapping again while it is open closes it.
        IconButton(
            onClick = { state = !state },
        ) {
            VectorIcon(R.drawable.vector_more)
        }
        DropdownMenuPopup(
            expanded = state,
            onDismissRequest = { state = false }
        ) {
            // The single group is shaped as index 0 of a group count of 1.
            DropdownMenuGroup(MenuDefaults.groupShape(0, 1)) {
                if (onDuplicate != null) {
                    LocalDropDownItem(
                        R.string.text_to_duplicate,
                        R.drawable.vector_duplicate,
                        remember(onDuplicate) {
                            {
                                onDuplicate()
                                state = false
                            }
                        }
                    )
                }
                // Passed through without a wrapper, so this item does not reset state itself.
                LocalDropDownItem(
                    R.string.text_edit,
                    R.drawable.vector_edit,
                    setModifiable
                )
                if (onReloadImages != null) {
                    LocalDropDownItem(
                        R.string.text_download_photos,
                        R.drawable.vector_download,
                        remember(onReloadImages) {
                            {
                                onReloadImages()
                                state = false
                            }
                        }
                    )
                }
                // Delete only calls onShowDialog and then closes the menu.
                LocalDropDownItem(
                    R.string.text_delete,
                    R.drawable.vector_delete,
                    remember(onShowDialog) {
                        {
                            onShowDialog()
                            state = false
                        }
                    }
                )
            }
        }
    } else {
        // Outside default mode, saving is the only action offered.
        OutlinedIconButton(
            onClick = onSave
        ) {
            VectorIcon(R.drawable.vector_save)
        }
    }
}

/**
 * Resolves the label from a string resource, keeps its width between 112 and 280 dp, and places
 * the icon after the text.
 */
@Composable
private fun LocalDropDownItem(
    @StringRes text: Int,
    @DrawableRes icon: Int,
    onClick: () -> Unit
) {
    DropdownMenuItem(
        text = {
            Text(
                text = stringResource(text),
                modifier = Modifier.widthIn(min = 112.dp, max = 280.dp)
            )
        },
        onClick = onClick,
        trailingIcon = {
            VectorIcon(icon)
        }
    )
}
