/*
 * Holds a summary of revenue, payments, renewals and unpaid counts, decoded from JSON whose
 * snake_case keys map onto these properties.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Any absent key takes its default, so money amounts become the text "0" and counts become 0; only
 * unpaidPast defaults to null, which keeps a missing value apart from zero.
 */
@Serializable
data class OwnerMoney(
    @SerialName("revenue_month") val revenueMonth: String = "0",
    @SerialName("revenue_prev_month") val revenuePrevMonth: String = "0",
    @SerialName("payments_month") val paymentsMonth: Int = 0,
    val prepaid: String = "0",
    @SerialName("renewals_due") val renewalsDue: Int = 0,
    @SerialName("renewals_amount") val renewalsAmount: String = "0",
    val unpaid: Int = 0,
    @SerialName("unpaid_expelled") val unpaidExpelled: Int = 0,
    @SerialName("unpaid_past") val unpaidPast: Int? = null,
)
