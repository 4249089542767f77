package ru.cyvolor.homemedkit.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import ru.cyvolor.homemedkit.R
import ru.cyvolor.homemedkit.ui.elements.VectorIcon

// Shared, state-free composable lambdas of the intakes screen (icons, dialog buttons and titles)
internal object `ComposableSingletons$IntakesScreenKt` {
    /**
     * The first argument is the group key Compose uses to identify this lambda across
     * recompositions; each property repeats its key in its name, so keep them unique and matching
     * when adding entries.
     */
    internal val `lambda$-617468005`: @Composable () -> Unit = composableLambdaInstance(
        -617468005,
        false,
        @Composable {
            // Icon only, with no text or arguments, so it depends on nothing from the caller and
            // can live in a singleton.
            VectorIcon(R.drawable.vector_date_range)
        }
    ) as @Composable () -> Unit

    internal val `lambda$1196852527`: @Composable () -> Unit = composableLambdaInstance(
        1196852527,
        false,
        @Composable {
            VectorIcon(R.drawable.vector_add)
        }
    ) as @Composable () -> Unit

    /**
     * RowScope receivers match the content slot of Material buttons; the scope is ignored because
     * the label needs no row alignment or weight.
     */
    internal val `lambda$1984898791`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        1984898791,
        false,
        @Composable { _: RowScope ->
            Text(stringResource(R.string.text_go_to))
        }
    ).uncheckedCast()

    /**
     * The cancel, save and confirm labels are repeated as separate instances on purpose, since
     * each call site needs its own key. Merging them changes which group a dialog button resolves
     * to.
     */
    internal val `lambda$-1634908379`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        -1634908379,
        false,
        @Composable { _: RowScope ->
            Text(stringResource(R.string.text_cancel))
        }
    ).uncheckedCast()

    internal val `lambda$166504028`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        166504028,
        false,
        @Composable { _: RowScope ->
            Text(stringResource(R.string.text_confirm))
        }
    ).uncheckedCast()

    internal val `lambda$2097629662`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        2097629662,
        false,
        @Composable { _: RowScope ->
            Text(stringResource(R.string.text_cancel))
        }
    ).uncheckedCast()

    /**
     * Takes no RowScope, so it fits slots typed as a plain composable, such as a title, rather
     * than a button's content.
     */
    internal val `lambda$931606307`: @Composable () -> Unit = composableLambdaInstance(
        931606307,
        false,
        @Composable {
            Text(stringResource(R.string.text_edit))
        }
    ) as @Composable () -> Unit

    internal val `lambda$-1603197394`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        -1603197394,
        false,
        @Composable { _: RowScope ->
            Text(stringResource(R.string.text_save))
        }
    ).uncheckedCast()

    internal val `lambda$-1264909844`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        -1264909844,
        false,
        @Composable { _: RowScope ->
            Text(stringResource(R.string.text_cancel))
        }
    ).uncheckedCast()

    internal val `lambda$1335732935`: @Composable () -> Unit = composableLambdaInstance(
        1335732935,
        false,
        @Composable {
            // The label is fixed to the minimum outlined text field width so it lines up with
            // neighbouring text fields instead of shrinking to its text.
            Text(
                text = stringResource(R.string.text_add),
                modifier = Modifier.width(OutlinedTextFieldDefaults.MinWidth)
            )
        }
    ) as @Composable () -> Unit

    internal val `lambda$-2060994022`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        -2060994022,
        false,
        @Composable { _: RowScope ->
            Text(stringResource(R.string.text_save))
        }
    ).uncheckedCast()

    internal val `lambda$-657124836`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        -657124836,
        false,
        @Composable { _: RowScope ->
            Text(stringResource(R.string.text_cancel))
        }
    ).uncheckedCast()

    internal val `lambda$-1618027124`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        -1618027124,
        false,
        @Composable { _: RowScope ->
            Text(stringResource(R.string.text_delete))
        }
    ).uncheckedCast()

    internal val `lambda$30003669`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        30003669,
        false,
        @Composable { _: RowScope ->
            Text(stringResource(R.string.text_save))
        }
    ).uncheckedCast()

    internal val `lambda$-1774696909`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        -1774696909,
        false,
        @Composable { _: RowScope ->
            Text(stringResource(R.string.text_cancel))
        }
    ).uncheckedCast()

    internal val `lambda$-806971336`: @Composable () -> Unit = composableLambdaInstance(
        -806971336,
        false,
        @Composable {
            // Same minimum width as the add label, so swapping between add and edit keeps the
            // layout from shifting.
            Text(
                text = stringResource(R.string.text_edit),
                modifier = Modifier.width(OutlinedTextFieldDefaults.MinWidth)
            )
        }
    ) as @Composable () -> Unit

    internal val `lambda$1842501967`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        1842501967,
        false,
        @Composable { _: RowScope ->
            Text(stringResource(R.string.text_confirm))
        }
    ).uncheckedCast()

    internal val `lambda$1257730317`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        1257730317,
        false,
        @Composable { _: RowScope ->
            Text(stringResource(R.string.text_cancel))
        }
    ).uncheckedCast()

    internal val `lambda$1273311208`: @Composable () -> Unit = composableLambdaInstance(
        1273311208,
        false,
        @Composable {
            // Dialog title; pairs with the deletion confirmation text below.
            Text(stringResource(R.string.text_attention))
        }
    ) as @Composable () -> Unit

    internal val `lambda$980925383`: @Composable () -> Unit = composableLambdaInstance(
        980925383,
        false,
        @Composable {
            // bodyLarge keeps the confirmation message at body size rather than the dialog's
            // default text style.
            Text(
                text = stringResource(R.string.text_confirm_deletion_int),
                style = MaterialTheme.typography.bodyLarge
            )
        }
    ) as @Composable () -> Unit
}

/**
 * A cast without Kotlin's arity check, which takes a ComposableLambda for a Function2 and so failed
 * here. The runtime makes the same check when these RowScope lambdas run: screens use the others.
 */
@Suppress("UNCHECKED_CAST")
private fun <T> Any.uncheckedCast(): T = this as T
