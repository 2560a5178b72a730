/*
 * Serializable record of a period with an amount, null when absent, and a "how" string defaulting
 * to empty.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class StartDateIssuedMonth(
    val period: String,
    val amount: Double? = null,
    val how: String = "",
)
