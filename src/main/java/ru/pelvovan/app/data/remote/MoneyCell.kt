/*
 * Serializable cell whose amount goes through MoneyNumber and whose paidAt maps to the paid_at
 * key; absent fields take defaults.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MoneyCell(
    @Serializable(with = MoneyNumber::class) val amount: Double = 0.0,
    @SerialName("paid_at") val paidAt: String? = null,
    val method: String? = null,
)
