/*
 * Missing current or years keys decode as zero and an empty list.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class PoolPricesResponse(
    val current: Int = 0,
    val years: List<PoolPriceYear> = emptyList(),
)
