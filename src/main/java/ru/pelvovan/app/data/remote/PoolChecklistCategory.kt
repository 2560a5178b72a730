/*
 * Serializable checklist category of a title and item strings; absent fields decode as defaults.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class PoolChecklistCategory(
    val title: String = "",
    val items: List<String> = emptyList(),
)
