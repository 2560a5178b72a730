/*
 * Decoded group capacity counts; missing enrolled, free or over fields decode as zero.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/**
 * Capacity has no default, so decoding fails without it.
 */
@Serializable
data class GroupCapacityResponse(
    val capacity: Int,
    val enrolled: Int = 0,
    val free: Int = 0,
    val over: Int = 0,
)
