/*
 * Serializable request body carrying one required section name.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/**
 * With no default, decoding input that lacks section throws.
 */
@Serializable
data class TileSeenRequest(
    val section: String,
)
