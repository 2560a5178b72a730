/*
 * Holds one athlete's payment receipt as decoded by kotlinx.serialization from JSON whose
 * snake_case keys are mapped to camelCase properties.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only athleteId has no default, so decoding fails when that key is absent; any other missing key
 * falls back to null, an empty name, false or 0.0. The paid value is read through the MoneyNumber
 * serializer, while amount and debt stay as plain strings.
 */
@Serializable
data class MoneyReceipt(
    val id: String? = null,
    val amount: String? = null,
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("attachment_id") val attachmentId: String? = null,
    @SerialName("printed_at") val printedAt: String? = null,
    @SerialName("athlete_id") val athleteId: String,
    @SerialName("athlete_name") val athleteName: String = "",
    @SerialName("athlete_middle_name") val athleteMiddleName: String? = null,
    @SerialName("account_no") val accountNo: Int? = null,
    @SerialName("contact_name") val contactName: String? = null,
    @SerialName("group_name") val groupName: String? = null,
    @Serializable(with = MoneyNumber::class) val paid: Double = 0.0,
    val debt: String? = null,
    val expected: MoneyExpected? = null,
    val stale: Boolean = false,
    @SerialName("before_start") val beforeStart: Boolean = false,
    @SerialName("starts_on") val startsOn: String? = null,
    val breakdown: MoneyReceiptBreakdown? = null,
)
