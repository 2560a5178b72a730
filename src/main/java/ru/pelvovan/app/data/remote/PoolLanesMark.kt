/*
 * Serializable value pairing a mark string with its name.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/**
 * Neither field has a default, so decoding requires both.
 */
@Serializable
data class PoolLanesMark(
    val mark: String,
    val name: String,
)
