package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/**
 * Response to a chat action. `ok` defaults to true when the server
 * leaves it out; `message` is an optional text from the server.
 */
@Serializable
data class ChatActionResponse(
    val ok: Boolean = true,
    val message: String? = null,
)
