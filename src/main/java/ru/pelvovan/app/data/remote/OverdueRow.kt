package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Строка просроченного абонемента. */
@Serializable
data class OverdueRow(
    @SerialName("athlete_id") val athleteId: String,
    @SerialName("athlete_name") val athleteName: String = "",
    val phone: String = "",
    @SerialName("contact_name") val contactName: String? = null,
    @SerialName("expired_on") val expiredOn: String? = null,
    @SerialName("last_price") val lastPrice: String? = null,
)
