/*
 * Holds one card subscription decoded with kotlinx.serialization, mapping the snake_case JSON keys
 * to properties.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When the JSON omits them, price becomes null and status becomes "active"; both dates stay
 * unparsed strings.
 */
@Serializable
data class CardSubscription(
    val id: String,
    @SerialName("valid_from") val validFrom: String,
    @SerialName("valid_to") val validTo: String,
    @SerialName("lessons_total") val lessonsTotal: Int,
    @SerialName("lessons_used") val lessonsUsed: Int,
    val price: String? = null,
    val status: String = "active",
)
