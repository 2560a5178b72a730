package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Ответ на назначение оплаты. Все поля необязательные.
 */
@Serializable
data class MoneyAssignDone(
    val message: String? = null,
    val recorded: Boolean? = null,
    val month: String? = null,
    @SerialName("month_from") val monthFrom: String? = null,
)
