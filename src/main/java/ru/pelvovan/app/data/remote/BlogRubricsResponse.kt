/*
 * Wraps a serialized list of blog rubrics from the remote API.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/**
 * A missing items field decodes as an empty list.
 */
@Serializable
data class BlogRubricsResponse(
    val items: List<BlogRubric> = emptyList(),
)
