package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/**
 * A single labelled fact attached to an answer. Every field has a default, so
 * a missing field decodes to an empty or neutral value.
 */
@Serializable
data class AnswerFact(
    val label: String = "",
    val value: String = "",
    val tone: String? = null,
)
