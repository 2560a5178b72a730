package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Предложение замены: тренировка [sessionId] или период [fromDate]..[toDate] — тренеру [toCoachId]. */
@Serializable
data class SubstitutionRequest(
    @SerialName("to_coach_id") val toCoachId: String,
    @SerialName("session_id") val sessionId: String? = null,
    @SerialName("from_date") val fromDate: String? = null,
    @SerialName("to_date") val toDate: String? = null,
    val note: String? = null,
)
