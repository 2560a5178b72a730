package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Строка «истории» клиента за один месяц. [current] помечает текущий месяц.
 */
@Serializable
data class ClientMonth(
    val month: String,                          // "YYYY-MM"
    val current: Boolean = false,               // текущий месяц
    val held: Int = 0,
    val attended: Int = 0,
    val missed: Int = 0,
    val excused: Int = 0,
    val billed: Int? = null,
    @SerialName("paid_amount") val paidAmount: Int? = null,
    @SerialName("paid_on") val paidOn: String? = null,
    @SerialName("paid_status") val paidStatus: String = "none",
    @SerialName("cert_state") val certState: String = "missing",
    @SerialName("cert_valid_to") val certValidTo: String? = null,
    @SerialName("cert_required") val certRequired: Boolean? = null,
    @SerialName("dispute_open") val disputeOpen: Boolean = false,
)
