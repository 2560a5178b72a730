/*
 * Reply to that request; every field has a default, so keys missing from the JSON still decode.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent keys decode as ok true and notified 0.
 */
@Serializable
data class MoveInResponse(
    val ok: Boolean = true,
    val group: String? = null,
    val athlete: String? = null,
    @SerialName("from_group") val fromGroup: String? = null,
    val notified: Int = 0,
)
