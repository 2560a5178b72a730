package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Запрос назначения оплаты спортсмену. Обязателен только `athlete_id`.
 */
@Serializable
data class MoneyAssignRequest(
    @SerialName("athlete_id") val athleteId: String,
    val month: String? = null,
    @SerialName("confirm_payer") val confirmPayer: Boolean? = null,
    @SerialName("confirm_by_hand") val confirmByHand: Boolean? = null,
)
