/*
 * Collects text pieces in the order they are appended and merges them into a single ResourceText.
 * buildResourceText makes a new builder, runs the block on it, then calls build.
 */
package ru.cyvolor.homemedkit.utils

import androidx.annotation.PluralsRes
import androidx.annotation.StringRes

/** Collects mixed plain text, string resources, and already-built [ResourceText]s. */
class ResourceTextBuilder {
    private val elements = mutableListOf<ResourceText>()

    fun append(value: String) {
        elements += ResourceText.StaticString(value)
    }

    fun append(text: ResourceText) {
        // A MultiString adds its parts one by one instead of the wrapper itself.
        when (text) {
            is ResourceText.MultiString -> elements += text.value
            else -> elements += text
        }
    }

    fun append(@StringRes resourceId: Int, vararg args: Any) {
        elements += ResourceText.StringResource(resourceId, *args)
    }

    fun appendPlural(@PluralsRes resourceId: Int, count: Int, vararg args: Any) {
        elements += ResourceText.PluralStringResource(resourceId, count, *args)
    }

    /**
     * No pieces give an empty static string, one piece is returned as it is, and more are joined
     * in a MultiString.
     */
    fun build(): ResourceText = when (elements.size) {
        0 -> ResourceText.StaticString("")
        1 -> elements.first()
        else -> ResourceText.MultiString(elements)
    }
}

fun buildResourceText(builderAction: ResourceTextBuilder.() -> Unit): ResourceText =
    ResourceTextBuilder().apply(builderAction).build()
