package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/**
 * Suggested question: a short [label] plus the question text [q].
 */
@Serializable
data class AnswerAsk(
    val label: String = "",
    val q: String = "",
)
