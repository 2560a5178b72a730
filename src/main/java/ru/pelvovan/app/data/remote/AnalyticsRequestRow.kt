/*
 * Serializable row pairing kind and status text with a count; hours stays null when absent from
 * input.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class AnalyticsRequestRow(
    val kind: String = "",
    val status: String = "",
    val count: Int = 0,
    val hours: Int? = null,
)
