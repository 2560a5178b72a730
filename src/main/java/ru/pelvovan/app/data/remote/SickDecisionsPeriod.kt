/*
 * Serializable period with from, to and label strings, each defaulting to empty when absent from
 * the input.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class SickDecisionsPeriod(
    val from: String = "",
    val to: String = "",
    val label: String = "",
)
