/*
 * Holds one kotlinx-serialized money record where only id is required; amount is read through
 * MoneyNumber.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent JSON keys take the defaults, so paid_on and plan become null.
 */
@Serializable
data class MoneyGuess(
    val id: String,
    @Serializable(MoneyNumber::class) val amount: Double = 0.0,
    val details: String = "",
    @SerialName("paid_on") val paidOn: String? = null,
    val plan: MoneyGuessPlan? = null,
)
