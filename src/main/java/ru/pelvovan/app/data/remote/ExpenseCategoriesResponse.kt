/*
 * Deserialized list of expense categories; a missing `items` field becomes an empty list.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class ExpenseCategoriesResponse(
    val items: List<ExpenseCategory> = emptyList(),
)
