/*
 * Wraps a list of expense records; a missing items key decodes as an empty list.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class ExpensesResponse(
    val items: List<ExpenseItem> = emptyList(),
)
