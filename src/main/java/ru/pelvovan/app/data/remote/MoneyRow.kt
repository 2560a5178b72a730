/*
 * Describes one athlete's money record as decoded by kotlinx.serialization, holding identity
 * fields plus several string-keyed maps of amounts and related objects.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only athleteId must be present in the input; every other property has a default, so an absent
 * key decodes to an empty map, null or zero, and with default settings these defaults are left out
 * again when encoding.
 */
@Serializable
data class MoneyRow(
    @SerialName("athlete_id") val athleteId: String,
    @SerialName("athlete_name") val athleteName: String = "",
    @SerialName("athlete_middle_name") val athleteMiddleName: String? = null,
    @SerialName("account_no") val accountNo: Int? = null,
    @SerialName("group_name") val groupName: String? = null,
    val paid: Map<String, MoneyCell> = emptyMap(),
    val billed: Map<String, @Serializable(with = MoneyNumber::class) Double> = emptyMap(),
    val pending: Map<String, MoneyGuess> = emptyMap(),
    @Serializable(with = MoneyNumber::class) val price: Double = 0.0,
    val expected: MoneyExpected? = null,
    val covered: Map<String, MoneyCovered> = emptyMap(),
    @SerialName("settled_via") val settledVia: Map<String, MoneyCovered> = emptyMap(),
    val debt: Map<String, MoneyDebtBox> = emptyMap(),
    @SerialName("host_short") val hostShort: Map<String, @Serializable(with = MoneyNumber::class) Double> = emptyMap(),
)
