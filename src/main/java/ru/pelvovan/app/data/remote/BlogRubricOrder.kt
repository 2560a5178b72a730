/*
 * Serializable payload holding a list of rubric id strings, kept in the order given.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
internal data class BlogRubricOrder(
    val ids: List<String>,
)
