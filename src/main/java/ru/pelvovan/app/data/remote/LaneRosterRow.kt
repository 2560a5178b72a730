/*
 * Decodes one JSON roster row: the athlete_id and group_name keys map to camelCase fields, and an
 * absent group or status becomes null.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LaneRosterRow(
    @SerialName("athlete_id") val athleteId: String,
    val name: String,
    @SerialName("group_name") val groupName: String? = null,
    val status: String? = null,
)
