/*
 * Holds serializable repeat settings: every and until must be present, while weekdays may be left
 * out and stays null.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class SaunaRepeat(
    val every: String,
    val until: String,
    val weekdays: List<Int>? = null,
)
