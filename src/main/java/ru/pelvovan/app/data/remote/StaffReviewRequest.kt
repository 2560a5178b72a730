/*
 * Holds a staff review request body for kotlinx.serialization, with three fields renamed to
 * snake_case JSON keys.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only status is required; every other field defaults to null.
 */
@Serializable
data class StaffReviewRequest(
    val status: String,
    val note: String? = null,
    @SerialName("valid_to")
    val validTo: String? = null,
    @SerialName("issued_on")
    val issuedOn: String? = null,
    val resolution: String? = null,
    val confirm: Boolean? = null,
    val amounts: Map<String, Double>? = null,
    @SerialName("amounts_seen")
    val amountsSeen: Map<String, Double>? = null,
)
