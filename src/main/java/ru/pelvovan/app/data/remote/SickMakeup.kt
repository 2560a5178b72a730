/*
 * Carries integer counters and two optional strings, read by kotlinx.serialization from snake_case
 * keys.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so keys missing from the input decode as zero or null instead of
 * failing.
 */
@Serializable
data class SickMakeup(
    val issued: Int = 0,
    @SerialName("worked_off") val workedOff: Int = 0,
    val booked: Int = 0,
    val free: Int = 0,
    @SerialName("free_until") val freeUntil: String? = null,
    @SerialName("free_soonest") val freeSoonest: String? = null,
    val burned: Int = 0,
    @SerialName("to_recalc") val toRecalc: Int = 0,
    val declined: Int = 0,
    val withdrawn: Int = 0,
    @SerialName("other_free") val otherFree: Int = 0,
)
