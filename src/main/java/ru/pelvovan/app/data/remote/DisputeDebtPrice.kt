/*
 * Kotlinx-serializable price and paid amounts for one period, both defaulting to zero.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class DisputeDebtPrice(val period: String, val price: Double = 0.0, val paid: Double = 0.0)
