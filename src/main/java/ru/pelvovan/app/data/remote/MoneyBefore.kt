/*
 * Serializable count, amount and first value; absent fields take their defaults, and amount is
 * read through MoneyNumber.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class MoneyBefore(
    val count: Int = 0,
    @Serializable(with = MoneyNumber::class) val amount: Double = 0.0,
    val first: String? = null,
)
