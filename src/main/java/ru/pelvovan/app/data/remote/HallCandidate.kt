package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Кандидат на номинацию.
 */
@Serializable
data class HallCandidate(
    @SerialName("athlete_id") val athleteId: String,
    @SerialName("athlete_name") val athleteName: String = "",
    @SerialName("group_name") val groupName: String? = null,
    val been: Int = 0,
    val metric: Int = 0,
)
