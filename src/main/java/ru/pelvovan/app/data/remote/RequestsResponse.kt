/*
 * Serializable payload pairing a PoolRequest list with optional counts, defaulting to null.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class RequestsResponse(
    val items: List<PoolRequest>,
    val counts: RequestCounts? = null,
)
