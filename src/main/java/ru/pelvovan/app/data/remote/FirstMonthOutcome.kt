/*
 * Serializable result object in which every field has a default, so decoding still works when a
 * payload leaves out any key.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class FirstMonthOutcome(
    val error: String? = null,
    val start: String? = null,
    val kind: String? = null,
    val amount: Double? = null,
    val months: List<FirstMonthIssued> = emptyList(),
    val current: FirstMonthCurrent? = null,
    val notified: Boolean = false,
)
