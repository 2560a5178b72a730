/*
 * Serializable reply holding a success flag, defaulting to true, and a default PoolWater.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class PoolWaterResponse(
    val ok: Boolean = true,
    val water: PoolWater = PoolWater(),
)
