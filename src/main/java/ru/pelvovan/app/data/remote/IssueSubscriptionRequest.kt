/*
 * Holds a request body, serialized with kotlinx.serialization, carrying an athlete id, a month
 * count, a payment method and optional receipt, start date, amount and overlap fields.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Unset fields fall back to one month, "cash" and null; a Json instance with encodeDefaults off,
 * as by default, leaves such default-valued fields out of the output.
 */
@Serializable
data class IssueSubscriptionRequest(
    @SerialName("athlete_id")
    val athleteId: String,
    val months: Int = 1,
    val method: String = "cash",
    @SerialName("receipt_id")
    val receiptId: String? = null,
    val comment: String? = null,
    @SerialName("valid_from")
    val validFrom: String? = null,
    val amount: Int? = null,
    @SerialName("confirm_overlap")
    val confirmOverlap: Boolean? = null,
    @SerialName("overlap_reason")
    val overlapReason: String? = null,
)
