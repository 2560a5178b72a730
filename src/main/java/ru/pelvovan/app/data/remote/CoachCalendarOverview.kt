/*
 * Serializable coach calendar state: a link, busy calendars and an over-busy permission.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent JSON keys fall back to these defaults when decoding.
 */
@Serializable
data class CoachCalendarOverview(
    val link: CoachCalendarLink? = null,
    @SerialName("allow_over_busy") val allowOverBusy: Boolean = false,
    val busy: List<CoachBusyCalendar> = emptyList(),
)
