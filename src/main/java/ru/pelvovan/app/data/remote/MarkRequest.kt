/*
 * JSON request body for marking an athlete's status, with snake_case keys; late minutes and
 * comment are optional and default to null.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MarkRequest(
    @SerialName("athlete_id") val athleteId: String,
    val status: String,
    @SerialName("late_minutes") val lateMinutes: Int? = null,
    val comment: String? = null,
)
