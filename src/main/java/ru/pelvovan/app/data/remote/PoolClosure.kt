/*
 * Holds one pool closure record for kotlinx.serialization, mapping snake_case keys onto the
 * camelCase properties.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id, startsAt and endsAt are required when decoding; other fields fall back to their
 * defaults. Timestamps stay as unparsed strings.
 */
@Serializable
data class PoolClosure(
    val id: String,
    @SerialName("starts_at") val startsAt: String,
    @SerialName("ends_at") val endsAt: String,
    val reason: String = "other",
    @SerialName("reason_text") val reasonText: String? = null,
    val message: String = "",
    val notify: Boolean = true,
    @SerialName("sessions_canceled") val sessionsCanceled: Int = 0,
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("canceled_at") val canceledAt: String? = null,
    @SerialName("created_by_name") val createdByName: String? = null,
)
