/*
 * Serializable pair of min and max strings, both required when decoding.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class StartDateRange(
    val min: String,
    val max: String,
)
