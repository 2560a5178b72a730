/*
 * Serializable search parameters: only q must be given, while the three nullable options default
 * to null.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class SearchRequest(
    val q: String,
    val about: String? = null,
    val limit: Int? = null,
    val only: String? = null,
)
