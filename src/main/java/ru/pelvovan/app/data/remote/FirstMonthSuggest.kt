/*
 * Serializable record pairing a required start string with optional amounts and a list of
 * FirstMonthTransfer rows.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class FirstMonthSuggest(
    val start: String,
    val label: String? = null,
    val kind: String = "full",
    val amount: Double? = null,
    val paid: Double? = null,
    val rows: List<FirstMonthTransfer> = emptyList(),
)
