/*
 * Decodes one titled group of search hits; every field has a default, so absent keys fall back to
 * empty values.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class SearchHitGroup(
    val kind: String = "",
    val title: String = "",
    val more: Boolean = false,
    val items: List<SearchHit> = emptyList(),
)
