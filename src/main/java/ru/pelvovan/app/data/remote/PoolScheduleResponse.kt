/*
 * Holds decoded schedule items and a lane count; keys missing from the input fall back to these
 * defaults.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class PoolScheduleResponse(
    val items: List<PoolScheduleItem> = emptyList(),
    val lanes: Int = 4
)
