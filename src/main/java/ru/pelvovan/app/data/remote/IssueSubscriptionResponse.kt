/*
 * Decoded reply for an issued subscription, with valid_to and lessons_per_month mapped from
 * snake_case JSON keys.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing months field decodes as 1, while missing lessons_per_month and total decode as zero.
 */
@Serializable
data class IssueSubscriptionResponse(
    val id: String,
    @SerialName("valid_to") val validTo: String,
    val months: Int = 1,
    @SerialName("lessons_per_month") val lessonsPerMonth: Int = 0,
    val total: Double = 0.0,
)
