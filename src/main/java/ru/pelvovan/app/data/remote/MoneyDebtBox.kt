/*
 * Holds two Double amounts, each read and written through MoneyNumber, and absent keys decode as
 * 0.0.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class MoneyDebtBox(
    @Serializable(with = MoneyNumber::class) val outside: Double = 0.0,
    @Serializable(with = MoneyNumber::class) val apart: Double = 0.0,
)
