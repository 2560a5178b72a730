/*
 * Request body for a decision in which every field defaults to null, so callers fill in only the
 * fields that apply.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class DecisionRequest(
    val note: String? = null,
    val amount: Int? = null,
    val twin: String? = null,
    val debts: List<PeriodAmount>? = null,
    val months: List<PeriodAmount>? = null,
    val next: PeriodAmount? = null,
)
