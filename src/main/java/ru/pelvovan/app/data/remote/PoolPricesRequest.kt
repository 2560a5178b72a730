/*
 * Serializable pool price fields, with snake_case JSON keys mapped onto Kotlin properties through
 * SerialName.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * singleAdult stays a raw JsonElement, so any JSON shape is accepted.
 */
@Serializable
data class PoolPricesRequest(
    @SerialName("first_child") val firstChild: Double,
    @SerialName("other_children") val otherChildren: Double,
    val single: Double? = null,
    @SerialName("single_adult") val singleAdult: JsonElement,
    val personal: Double? = null,
)
