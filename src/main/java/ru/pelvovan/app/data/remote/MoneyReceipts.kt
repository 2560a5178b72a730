/*
 * Serializable receipt list with a period string; missing keys decode to an empty list and an
 * empty string.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class MoneyReceipts(
    val items: List<MoneyReceipt> = emptyList(),
    val period: String = "",
)
