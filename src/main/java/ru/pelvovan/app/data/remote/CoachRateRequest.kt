package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Ставка тренера: за тренировку и за пришедшего. */
@Serializable
data class CoachRateRequest(
    @SerialName("rate_per_session") val perSession: Double,
    @SerialName("rate_per_attendee") val perAttendee: Double,
)
