/*
 * Holds one period's amounts decoded from JSON; omitted amounts decode as 0.0 and the JSON key
 * into_this decodes as false.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DisputeSeasonMonth(
    val period: String,
    val price: Double = 0.0,
    val paid: Double = 0.0,
    @SerialName("into_this") val intoThis: Boolean = false,
    val inner: Double = 0.0,
)
