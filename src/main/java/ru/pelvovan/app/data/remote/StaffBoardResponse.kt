/*
 * Decodes a staff board reply; a missing items key yields an empty list.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class StaffBoardResponse(
    val items: List<StaffBoardMember> = emptyList(),
)
