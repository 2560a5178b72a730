/*
 * Serializable result holder where every field has a default, so absent keys decode to zero, empty
 * or null; ruleAmount reads the rule_amount key.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RecalcManual(
    val lessons: Int = 0,
    @SerialName("rule_amount") val ruleAmount: Double = 0.0,
    val months: List<SickMonthPart>? = null,
    val receipts: List<SickCellResult> = emptyList(),
    val changed: Int = 0,
    val failed: String? = null,
)
