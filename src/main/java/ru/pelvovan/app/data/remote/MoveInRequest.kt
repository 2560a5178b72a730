/*
 * Request body naming an athlete and the group they come from, serialized with snake_case JSON
 * keys.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Whether a null ignoreAge is written depends on the Json encodeDefaults setting.
 */
@Serializable
data class MoveInRequest(
    @SerialName("athlete_id") val athleteId: String,
    @SerialName("from_group_id") val fromGroupId: String,
    @SerialName("ignore_age") val ignoreAge: Boolean? = null,
)
