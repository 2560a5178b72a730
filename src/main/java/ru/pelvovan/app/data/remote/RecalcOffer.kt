/*
 * Defines a serializable data record whose snake_case JSON keys map onto camelCase properties;
 * optional fields fall back to null when absent.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding requires only id, lessons and status; a missing amount becomes "0", so amountValue then
 * returns 0.0.
 */
@Serializable
data class RecalcOffer(
    val id: String,
    val lessons: Int,
    val amount: String = "0",
    val status: String,
    @SerialName("certificate_id") val certificateId: String? = null,
    @SerialName("absent_from") val absentFrom: String? = null,
    @SerialName("absent_to") val absentTo: String? = null,
    val months: List<SickMonthPart>? = null,
    @SerialName("target_month") val targetMonth: String? = null,
    val price: Double? = null,
    @SerialName("confirmed_by") val confirmedBy: String? = null,
) {
    // Сумма хранится строкой; нечисловое значение даёт 0.0
    val amountValue: Double get() = amount.toDoubleOrNull() ?: 0.0
}
