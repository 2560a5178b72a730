/*
 * Request body with one required text field, since it has no default.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class ChatPeerRequest(
    val text: String,
)
