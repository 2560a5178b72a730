/*
 * Serializable monthly analytics payload that groups coaches with summaries of their reviews and
 * questions.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so kotlinx.serialization uses it when a JSON key is absent instead of
 * failing.
 */
@Serializable
data class AnalyticsCoaches(
    val month: String = "",
    /** Тренеры. */
    val items: List<AnalyticsCoach> = emptyList(),
    /** Отзывы. */
    val reviews: AnalyticsReviews = AnalyticsReviews(),
    /** Вопросы. */
    val questions: AnalyticsQuestions = AnalyticsQuestions(),
)
