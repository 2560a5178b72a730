package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/**
 * A lane change of a group: when it happens and the lanes it moves from and to.
 */
@Serializable
data class GroupLaneMove(
    val `when`: String,
    val from: Int? = null,
    val to: Int? = null,
)
