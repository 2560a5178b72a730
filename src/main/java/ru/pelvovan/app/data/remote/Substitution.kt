package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Заявка замены. */
@Serializable
data class Substitution(
    val id: String,
    val status: String,
    val note: String? = null,
    @SerialName("session_id") val sessionId: String? = null,
    @SerialName("from_date") val fromDate: String? = null,
    @SerialName("to_date") val toDate: String? = null,
    @SerialName("from_coach_id") val fromCoachId: String,
    @SerialName("to_coach_id") val toCoachId: String,
    @SerialName("from_coach") val fromCoach: String,
    @SerialName("to_coach") val toCoach: String,
    @Serializable(with = MoneyNumber::class) val sessions: Double = 0.0,
    val clash: String? = null,
    val finished: Boolean = false,
)
