package ru.cyvolor.homemedkit.utils

import android.content.Context
import androidx.annotation.PluralsRes
import androidx.annotation.StringRes
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource

/**
 * Text that is either a literal [String], a string-resource id plus format arguments,
 * a plurals-resource id plus count and arguments, or a concatenation of these.
 *
 * Arguments that are themselves [ResourceText] are resolved before formatting.
 */
sealed interface ResourceText {

    /** A literal string already resolved by some other layer. */
    data class StaticString(val value: String) : ResourceText

    /** A string-resource id with optional positional arguments. */
    class StringResource(
        @param:StringRes val resourceId: Int,
        vararg val args: Any,
    ) : ResourceText

    /**
     * A pluralized string-resource id with a selection [count] and optional positional [args].
     */
    class PluralStringResource(
        @param:PluralsRes val resourceId: Int,
        val count: Int,
        vararg val args: Any,
    ) : ResourceText

    /** Concatenate several [ResourceText]s back-to-back. */
    data class MultiString(val value: List<ResourceText>) : ResourceText

    /** Resolve this text to a displayed string. */
    @Composable
    fun asString(): String = when (this) {
        is StaticString -> value
        is StringResource -> if (args.isEmpty()) {
            // With no args the resource text is returned as stored, so a literal percent sign is
            // not treated as a format specifier.
            stringResource(resourceId)
        } else {
            // Nested ResourceText args are resolved first so the formatter receives their text
            // rather than the object's toString.
            stringResource(
                resourceId,
                *args
                    .map { arg -> if (arg is ResourceText) arg.asString() else arg }
                    .toTypedArray(),
            )
        }
        is PluralStringResource -> if (args.isEmpty()) {
            // count only selects the plural form; it is not substituted into the text unless
            // passed again in args.
            pluralStringResource(resourceId, count)
        } else {
            // A count placeholder such as %d needs count repeated in args; it is not inserted
            // automatically.
            pluralStringResource(
                resourceId,
                count,
                *args.map { arg -> if (arg is ResourceText) arg.asString() else arg }
                    .toTypedArray()
            )
        }
        is MultiString -> buildString {
            // Parts are joined with no separator, so any spacing must be part of the pieces
            // themselves.
            value.forEach { text -> append(text.asString()) }
        }
    }

    /**
     * Non-composable variant for code paths that hold an Android [Context] but are not invoked
     * from a Compose tree.
     */
    fun asString(context: Context): String = when (this) {
        is StaticString -> value
        is StringResource ->
            if (args.isEmpty()) {
                context.getString(resourceId)
            } else {
                // Nested args resolve through this same Context overload, so this path never calls
                // the composable variant.
                context.getString(
                    resourceId,
                    *args.map { arg -> if (arg is ResourceText) arg.asString(context) else arg }
                        .toTypedArray<Any>(),
                )
            }
        is PluralStringResource ->
            if (args.isEmpty()) {
                context.resources.getQuantityString(resourceId, count)
            } else {
                // Like the composable branch, count picks the quantity form and args alone feed
                // the placeholders.
                context.resources.getQuantityString(
                    resourceId,
                    count,
                    *args.map { arg -> if (arg is ResourceText) arg.asString(context) else arg }
                        .toTypedArray(),
                )
            }
        is MultiString -> buildString {
            value.forEach { text -> append(text.asString(context)) }
        }
    }
}
