/*
 * Serializable row list plus four integer counts; missing fields decode as an empty list or zero.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class MoneyStatement(
    val items: List<MoneyStatementRow> = emptyList(),
    val applied: Int = 0,
    val pending: Int = 0,
    val unknown: Int = 0,
    val already: Int = 0,
)
