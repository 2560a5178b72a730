/*
 * Decodes one session record with kotlinx.serialization, mapping snake_case JSON keys to camelCase
 * properties.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails without id, date or status; absent optional keys become null.
 */
@Serializable
data class RegisterSession(
    val id: String,
    val date: String,
    @SerialName("starts_at") val startsAt: String? = null,
    val status: String,
    @SerialName("coach_note") val coachNote: String? = null,
    @SerialName("coach_name") val coachName: String? = null,
    @SerialName("substituted_from") val substitutedFrom: String? = null,
)
