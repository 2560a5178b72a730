/*
 * Serializable reply whose fields all have defaults, so absent keys still decode.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class GroupPurged(
    val ok: Boolean = true,
    val group: String = "",
    val members: Int = 0,
    val sessions: Int = 0,
)
