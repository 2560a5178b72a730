/*
 * Serializable record of an id and title; a missing title decodes as empty.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class BlogRubricOption(
    val id: String,
    val title: String = "",
)
