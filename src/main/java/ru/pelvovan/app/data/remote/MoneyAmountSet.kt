/*
 * Serializable result that pairs an ok flag with a money amount.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class MoneyAmountSet(
    val ok: Boolean = true,
    @Serializable(with = MoneyNumber::class) val amount: Double = 0.0,
)
