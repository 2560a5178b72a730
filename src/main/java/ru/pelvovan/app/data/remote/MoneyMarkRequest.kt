package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Отметка оплаты: атлет, месяцы, с какого дня, способ. confirmOverlap — подтверждение
// наложения периодов; amount — необязательная сумма.
@Serializable
data class MoneyMarkRequest(
    @SerialName("athlete_id") val athleteId: String,
    val months: Int,
    @SerialName("valid_from") val validFrom: String,
    val method: String,
    @SerialName("confirm_overlap") val confirmOverlap: Boolean? = null,
    // Причина наложения периодов.
    @SerialName("overlap_reason") val overlapReason: String? = null,
    @Serializable(with = MoneyNumber::class) val amount: Double? = null,
)
