/*
 * Serializable reply result; fields absent from the JSON decode as ok true and no review.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class ReviewReplyResponse(
    val ok: Boolean = true,
    val review: ReviewCard? = null,
)
