/*
 * Serializable wrapper for guides; a missing items field decodes to an empty list.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class GuideList(
    val items: List<Guide> = emptyList(),
)
