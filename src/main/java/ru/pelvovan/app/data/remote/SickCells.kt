/*
 * Holds SickCell months and an optional max for serialization; missing fields decode as an empty
 * list and null.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class SickCells(
    val months: List<SickCell> = emptyList(),
    val max: Double? = null,
)
