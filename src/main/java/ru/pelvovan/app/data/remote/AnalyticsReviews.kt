/*
 * Holds review counts and an optional average rating read from the avg_rating key through the
 * MoneyNumber serializer; absent counts default to zero and the rating to null.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AnalyticsReviews(
    val count: Int = 0,
    @SerialName("avg_rating") @Serializable(with = MoneyNumber::class) val avgRating: Double? = null,
    val low: Int = 0,
    val unanswered: Int = 0,
    val escalated: Int = 0,
)
