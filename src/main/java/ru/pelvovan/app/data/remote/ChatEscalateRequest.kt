package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Тело запроса на эскалацию беседы. `reason` — код причины;
 * `null`, если не передан.
 */
@Serializable
data class ChatEscalateRequest(
    @SerialName("athlete_id") val athleteId: String,
    val reason: String? = null,
)
