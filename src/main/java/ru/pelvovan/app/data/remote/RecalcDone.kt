/*
 * Carries a recalculation result for kotlinx.serialization; every field has a default, so decoded
 * payloads may omit any key.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The targetMonth value is read from and written to the JSON key target_month.
 */
@Serializable
data class RecalcDone(
    val lessons: Int = 0,
    val amount: Int = 0,
    val pay: Int = 0,
    val reason: String = "",
    val months: List<SickMonthPart>? = null,
    @SerialName("target_month") val targetMonth: String? = null,
)
