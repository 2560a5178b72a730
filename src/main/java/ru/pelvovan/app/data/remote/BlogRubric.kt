/*
 * Serializable record with a required id; the other fields fall back to their defaults when their
 * keys are absent.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class BlogRubric(
    val id: String,
    val title: String = "",
    val sort: Int = 0,
    val active: Boolean = true,
    val articles: Int = 0,
    val published: Int = 0,
)
