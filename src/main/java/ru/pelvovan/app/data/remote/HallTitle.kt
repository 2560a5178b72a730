/*
 * Serializable record of one title awarded to an athlete, decoded from JSON entries.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The id, nomination, title, season and both athlete keys must be present or decoding fails; note,
 * group_name and icon default to null.
 */
@Serializable
data class HallTitle(
    val id: String,
    val nomination: String,
    val title: String,
    val season: String,
    val note: String? = null,
    @SerialName("athlete_id") val athleteId: String,
    @SerialName("athlete_name") val athleteName: String,
    @SerialName("group_name") val groupName: String? = null,
    val icon: String? = null,
)
