/*
 * Serializable record pairing two date strings and optional prev/next strings with totals and an
 * item list.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding succeeds even when any key is absent from the input.
 */
@Serializable
data class MoneyRecognized(
    val date: String = "",
    val today: String = "",
    val prev: String? = null,
    val next: String? = null,
    val totals: MoneyRecognizedTotals = MoneyRecognizedTotals(),
    val items: List<MoneyRecognizedItem> = emptyList(),
)
