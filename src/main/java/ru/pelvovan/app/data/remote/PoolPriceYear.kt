/*
 * Holds one school year's pool prices as a kotlinx-serialization model, mapping snake_case JSON
 * keys onto Kotlin properties.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only school_year is required; every other key has a default, so missing prices decode as null
 * and a missing label decodes as an empty string.
 */
@Serializable
data class PoolPriceYear(
    @SerialName("school_year") val schoolYear: Int,
    val label: String = "",
    val saved: Boolean = false,
    @SerialName("first_child") val firstChild: Double? = null,
    @SerialName("other_children") val otherChildren: Double? = null,
    val single: Double? = null,
    @SerialName("single_adult") val singleAdult: Double? = null,
    val personal: Double? = null,
    @SerialName("updated_at") val updatedAt: String? = null,
    @SerialName("updated_by") val updatedBy: String? = null,
)
