/*
 * Decoded with kotlinx.serialization, with the JSON key athlete_id mapped to athleteId.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing athlete_id decodes to null, and a missing status decodes to draft.
 */
@Serializable
data class RequestCreated(  // ответ бэка при создании заявки
    val id: String,
    @SerialName("athlete_id") val athleteId: String? = null,
    val status: String = "draft",
)
