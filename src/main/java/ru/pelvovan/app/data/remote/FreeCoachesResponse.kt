/*
 * Decoded coach list plus session count; missing fields default to empty and zero.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class FreeCoachesResponse(
    val items: List<FreeCoach> = emptyList(),
    val sessions: Int = 0,
)
