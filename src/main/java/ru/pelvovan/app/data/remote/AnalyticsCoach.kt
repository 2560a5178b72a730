package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Метрики по тренеру. */
@Serializable
data class AnalyticsCoach(
    val id: String = "",
    val coach: String = "",
    val sessions: Int = 0,
    val marks: Int = 0,
    val unmarked: Int = 0,
    @SerialName("same_day_percent") val sameDayPercent: Int? = null,
    @SerialName("missed_percent") val missedPercent: Int? = null,
    val substitutions: Int = 0,
    val reviews: Int = 0,
    @SerialName("avg_rating") @Serializable(MoneyNumber::class) val avgRating: Double? = null,
    @SerialName("reviews_low") val reviewsLow: Int = 0,
)
