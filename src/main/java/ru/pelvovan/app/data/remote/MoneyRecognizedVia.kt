/*
 * Holds five integer counts decoded with kotlinx.serialization; any field missing from the input
 * defaults to zero.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class MoneyRecognizedVia(
    val mail: Int = 0,
    val upload: Int = 0,
    val hand: Int = 0,
    val split: Int = 0,
    val late: Int = 0,
)
