/*
 * Serializable breakdown holding a total, read through MoneyNumber, and text; both fields are null
 * when absent.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class MoneyReceiptBreakdown(
    @Serializable(MoneyNumber::class) val total: Double? = null,
    val text: String? = null,
)
