/*
 * Serializes an absence date range under the JSON keys absent_from and absent_to; both fields are
 * required, with no defaults.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SickDatesRequest(
    @SerialName("absent_from")
    val absentFrom: String,
    @SerialName("absent_to")
    val absentTo: String,
)
