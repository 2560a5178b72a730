/*
 * Describes one money statement entry decoded from JSON; snake_case keys map to properties, and
 * the MoneyNumber serializer reads the amount.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing keys take the defaults: empty IDs and names, null middle name and account, zero amount.
 */
@Serializable
data class MoneyStatementPart(
    @SerialName("athlete_id")
    val athleteId: String = "",
    @SerialName("athlete_name")
    val athleteName: String = "",
    @SerialName("athlete_middle_name")
    val athleteMiddleName: String? = null,
    @SerialName("account_no")
    val accountNo: Int? = null,
    @Serializable(with = MoneyNumber::class)
    val amount: Double = 0.0,
)
