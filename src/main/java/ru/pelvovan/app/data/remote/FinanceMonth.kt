/*
 * Holds one month's decoded income and expense as text, with missing amounts defaulting to "0".
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class FinanceMonth(
    val month: String = "",
    val income: String = "0",
    val expense: String = "0",
)
