/*
 * Decodes one coach's money and activity figures from JSON with snake_case keys, and absent fields
 * take their defaults.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Money amounts are strings that default to "0", while rates and rating stay null when absent.
 */
@Serializable
data class CoachMoney(
    @SerialName("coach_id") val coachId: String,
    @SerialName("coach_name") val coachName: String = "",
    @SerialName("rate_per_session") val ratePerSession: String? = null,
    @SerialName("rate_per_attendee") val ratePerAttendee: String? = null,
    val sessions: Int = 0,
    val attendances: Int = 0,
    val income: String = "0",
    val payroll: String = "0",
    @SerialName("paid_out") val paidOut: String = "0",
    val rating: Double? = null,
    @SerialName("negative_reviews") val negativeReviews: Int = 0,
)
