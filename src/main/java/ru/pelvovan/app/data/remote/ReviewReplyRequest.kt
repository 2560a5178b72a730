/*
 * Serializable request body that carries the text of a review reply.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class ReviewReplyRequest(
    val text: String,
)
