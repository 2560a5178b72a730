/*
 * Serializable record of amount, own, debt and paid figures; missing debt, paid, locked or
 * paid_via keys decode to their defaults.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class StartDateReceipt(
    val amount: Double,
    val own: Double,
    val debt: Double = 0.0,
    val paid: Double = 0.0,
    val locked: Boolean = false,
    @SerialName("paid_via") val paidVia: String? = null,
)
