/*
 * Deserialized twin-check result; a missing twins field decodes as an empty list.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class TwinCheckResponse(
    val twins: List<TwinCandidate> = emptyList(),
)
