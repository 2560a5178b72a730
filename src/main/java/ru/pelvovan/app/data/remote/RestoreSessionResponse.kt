/*
 * Serializable reply whose absent fields decode as ok true and restored 0.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class RestoreSessionResponse(
    val ok: Boolean = true,
    val restored: Int = 0
)
