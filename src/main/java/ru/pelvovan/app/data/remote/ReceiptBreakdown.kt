package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Разбивка чека: части, итоговая сумма, текст, остаток и признак расчёта.
 */
@Serializable
data class ReceiptBreakdown(
    val parts: List<ReceiptBreakdownPart> = emptyList(),
    val total: Double = 0.0,
    val text: String = "",
    @SerialName("balance_left") val balanceLeft: Double = 0.0,
    val settled: Boolean = false,
)
