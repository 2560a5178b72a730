/*
 * Serializable optional at and by strings, each null by default, so decoding succeeds when either
 * key is missing.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class PoolUpdated(
    val at: String? = null,
    val by: String? = null,
)
