/*
 * Serializable wrapper holding ChurnMonth entries; a missing items field decodes as an empty list.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class ChurnResponse(
    val items: List<ChurnMonth> = emptyList(),
)
