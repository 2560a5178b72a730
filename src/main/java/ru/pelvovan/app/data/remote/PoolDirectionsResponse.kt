/*
 * Decoded response listing pool directions, where a missing ok or directions key falls back to
 * true or an empty list.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class PoolDirectionsResponse(
    val ok: Boolean = true,
    val directions: List<PoolDirection> = emptyList(),
)
