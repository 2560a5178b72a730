/*
 * Sauna decision request for kotlinx.serialization: only status is required, and the other fields
 * default to null and use snake_case JSON keys where annotated.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SaunaDecisionRequest(
    val status: String,
    val note: String? = null,
    @SerialName("prepay_amount") val prepayAmount: Double? = null,
    @SerialName("no_prepay") val noPrepay: Boolean? = null,
    @SerialName("guest_note") val guestNote: String? = null,
)
