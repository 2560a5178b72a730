/*
 * Holds one category's decoded total, with the amount kept as text; fields missing from the input
 * take their defaults.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class FinanceCategoryTotal(
    val name: String = "",
    val kind: String? = null,
    val amount: String = "0",
)
