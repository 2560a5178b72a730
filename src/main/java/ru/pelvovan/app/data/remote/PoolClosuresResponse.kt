/*
 * Decodes closures and a string-to-string reasons map; either field defaults to empty when its key
 * is absent.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class PoolClosuresResponse(
    val items: List<PoolClosure> = emptyList(),
    val reasons: Map<String, String> = emptyMap(),
)
