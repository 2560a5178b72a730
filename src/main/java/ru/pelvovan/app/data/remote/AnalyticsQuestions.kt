package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/** [analytics] Вопросы. */
@Serializable
data class AnalyticsQuestions(
    val count: Int = 0,
    val unanswered: Int = 0,
    @Serializable(with = MoneyNumber::class) val hours: Double? = null,
)
