/*
 * Serializable amount with an optional month; absent keys decode to 0.0 and null.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class RecalcMoney(
    val amount: Double = 0.0,
    val month: String? = null,
)
