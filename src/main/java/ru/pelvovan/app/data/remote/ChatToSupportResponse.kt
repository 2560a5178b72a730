/*
 * Serializable reply whose fields default to ok true and moved zero when absent from the payload.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class ChatToSupportResponse(
    val ok: Boolean = true,
    val moved: Int = 0,
)
