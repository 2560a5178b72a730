/*
 * Describes one record decoded by kotlinx.serialization, where only id must be present in the
 * input.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing details decodes to an empty string; other missing fields decode to null.
 */
@Serializable
data class MoneyUnmatched(
    val id: String,
    @SerialName("paid_on") val paidOn: String? = null,
    val amount: String? = null,
    val details: String = "",
    val source: String? = null,
    val guess: MoneyUnmatchedGuess? = null,
)
