/*
 * Decoded row of day numbers with from and to strings; missing keys decode as empty values.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class PoolScheduleRow(
    val days: List<Int> = emptyList(),
    val from: String = "",
    val to: String = ""
)
