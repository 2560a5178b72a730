/*
 * Serializable period record with an optional amount, where how defaults to "kept" when omitted.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class FirstMonthCurrent(
    val period: String,
    val amount: Double? = null,
    val how: String = "kept",
)
