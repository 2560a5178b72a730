/*
 * Holds one period's before and after amounts, decoded from JSON with snake_case amount keys.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent keys decode to defaults: an empty period and zero amounts.
 */
@Serializable
data class SickCellInto(
    val period: String = "",
    @SerialName("amount_before") val amountBefore: Double = 0.0,
    @SerialName("amount_after") val amountAfter: Double = 0.0,
)
