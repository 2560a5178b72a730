/*
 * Request body that serializes the athlete id as athlete_id and the to field under its own name.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ExchangeRequest(
    @SerialName("athlete_id") val athleteId: String,
    val to: String
)
