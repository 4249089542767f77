/*
 * Holds one optional label-value pair; missing serialized fields decode as null.
 */
package ru.cyvolor.homemedkit.network.models

import kotlinx.serialization.Serializable

@Serializable
data class AttrItem(
    val label: String? = null,
    val value: String? = null
)
