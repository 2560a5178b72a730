package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/**
 * Decoding fails without month or status; owed and receipt may be absent.
 */
@Serializable
data class MonthStatus(
    val month: String,
    val status: String,
    val owed: Double? = null,
    /** Квитанция за этот месяц, если она есть. */
    val receipt: MonthReceipt? = null
)
