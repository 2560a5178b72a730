/*
 * Decodes one subscription price entry, mapping snake_case JSON keys to Kotlin properties.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each property has a default, so absent JSON keys decode without error.
 */
@Serializable
data class SubscriptionPrice(
    val months: Int = 1,
    @SerialName("per_month") val perMonth: Int = 0,
    val amount: Int = 0,
    @SerialName("family_index") val familyIndex: Int = 0,
    @SerialName("lessons_total") val lessonsTotal: Int = 0,
    @SerialName("valid_from") val validFrom: String? = null,
    @SerialName("valid_to") val validTo: String? = null,
)
