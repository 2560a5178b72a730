package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Request body that sets the lane status of an athlete. */
@Serializable
internal data class LaneMarkBody(
    @SerialName("athlete_id") val athleteId: String,
    val status: String,
)
