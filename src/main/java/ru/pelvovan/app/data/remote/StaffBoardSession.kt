/*
 * Serializable session record whose fields all default to null, so missing JSON keys still decode.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class StaffBoardSession(
    val id: String? = null,
    val group: String? = null,
    @SerialName("starts_at") val startsAt: String? = null
)
