/*
 * Models one event record decoded from JSON by kotlinx.serialization, mapping snake_case keys onto
 * Kotlin properties.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id is required when decoding; other missing keys fall back to the defaults here, and dates,
 * price and takenSum stay unparsed strings.
 */
@Serializable
data class CoachEvent(
    val id: String,
    val title: String = "",
    val details: String? = null,
    @SerialName("starts_on") val startsOn: String = "",
    @SerialName("ends_on") val endsOn: String? = null,
    @SerialName("created_on") val createdOn: String? = null,
    val price: String? = null,
    val active: Boolean = true,
    val taken: Int = 0,
    @SerialName("taken_sum") val takenSum: String? = null,
)
