/*
 * Serializable checklist content of categories and media items; absent lists decode as empty
 * lists.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class PoolChecklistContent(
    val categories: List<PoolChecklistCategory> = emptyList(),
    val media: List<PoolMediaItem> = emptyList(),
)
