/*
 * Serializable per-period record: owed falls back to 0.0 and rolled to false when missing from
 * input.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class DisputeDebtMonth(
    val period: String,
    val owed: Double = 0.0,
    val rolled: Boolean = false,
)
