package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Per-group fill: capacity and enrolled count, with an optional coach name and fill percentage.
 */
@Serializable
data class GroupFill(
    val id: String,
    val name: String,
    val capacity: Int,
    val enrolled: Int,
    @SerialName("coach_name") val coachName: String? = null,
    @SerialName("fill_percent") val fillPercent: Int? = null,
)
