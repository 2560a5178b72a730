package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/**
 * Action button with a [label], the [target] it opens, and whether it is
 * the [primary] action.
 */
@Serializable
data class AnswerAction(
    val label: String = "",
    val target: SearchTarget = SearchTarget(),
    val primary: Boolean = false,
)
