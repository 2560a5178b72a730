/*
 * Serializable record pairing a start and kind with an optional single amount or a map of amounts.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class FirstMonthChoice(
    val start: String,
    val kind: String,
    val amount: Double? = null,
    val amounts: Map<String, Double>? = null,
)
