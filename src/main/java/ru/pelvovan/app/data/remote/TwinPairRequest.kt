/*
 * Two-athlete request body; both fields are required and serialize under the keys athlete_a and
 * athlete_b.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TwinPairRequest(
    @SerialName("athlete_a") val athleteA: String,
    @SerialName("athlete_b") val athleteB: String,
)
