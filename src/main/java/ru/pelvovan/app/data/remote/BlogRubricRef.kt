/*
 * Serializable rubric reference: decoding requires id, while a missing title becomes empty and a
 * missing active becomes true.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class BlogRubricRef(
    val id: String,
    val title: String = "",
    val active: Boolean = true,
)
