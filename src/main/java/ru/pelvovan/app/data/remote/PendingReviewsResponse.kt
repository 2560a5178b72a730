/*
 * Decodes a JSON object whose items array becomes a list of PendingReview values.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class PendingReviewsResponse(
    val items: List<PendingReview>,
)
