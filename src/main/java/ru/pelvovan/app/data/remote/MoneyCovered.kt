/*
 * Every field has a default, so decoding accepts JSON with absent keys, and amount goes through
 * the MoneyNumber serializer.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class MoneyCovered(
    val by: String = "",
    @Serializable(with = MoneyNumber::class) val amount: Double = 0.0,
    val full: Boolean = false,
    val projected: Boolean = false,
    val into: String? = null,
)
