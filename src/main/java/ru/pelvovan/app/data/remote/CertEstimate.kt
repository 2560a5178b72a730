/*
 * Carries one estimate decoded by kotlinx.serialization, combining a list of per-month parts with
 * optional counts, money amounts and text reasons.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Keys missing from the input take their defaults: lessons and amount become zero, months becomes
 * empty, and the rest become null. Three snake_case keys map to camelCase properties.
 */
@Serializable
data class CertEstimate(
    @SerialName("sick_rules") val sickRules: Int? = null,
    val lessons: Int = 0,
    val months: List<SickMonthPart> = emptyList(),
    val future: Int? = null,
    @SerialName("nothing_reason") val nothingReason: String? = null,
    val amount: Double = 0.0,
    val month: String? = null,
    val billed: Double? = null,
    val after: Double? = null,
    val rule: String? = null,
    val reason: String? = null,
    val pay: Double? = null,
    val attended: Int? = null,
    @SerialName("per_month") val perMonth: Int? = null,
)
