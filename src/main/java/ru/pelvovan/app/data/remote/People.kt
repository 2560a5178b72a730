/*
 * Holds people counts decoded with kotlinx.serialization, mapping snake_case JSON keys to
 * camelCase properties through SerialName.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field defaults to zero, so a key missing from the JSON decodes as 0 rather than causing a
 * decoding error.
 */
@Serializable
data class People(
    val athletes: Int = 0,
    val groups: Int = 0,
    val coaches: Int = 0,
    @SerialName("churn_risk") val churnRisk: Int = 0,
    val enrolled: Int = 0,
    val seats: Int = 0,
    @SerialName("seats_taken") val seatsTaken: Int = 0,
    @SerialName("without_group") val withoutGroup: Int = 0,
)
