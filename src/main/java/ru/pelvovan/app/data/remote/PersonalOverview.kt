/*
 * Carries flags, an optional link, a sync setting and booking and month lists as one
 * kotlinx.serialization model.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so absent keys decode as false, null, empty or 2.
 */
@Serializable
data class PersonalOverview(
    val enabled: Boolean = false,
    val connected: Boolean = false,
    @SerialName("zabota_calendar") val zabotaCalendar: Boolean = false,
    val link: PersonalLink? = null,
    @SerialName("sync_every_min") val syncEveryMin: Int = 2,
    val requests: List<PersonalBooking> = emptyList(),
    val upcoming: List<PersonalBooking> = emptyList(),
    val past: List<PersonalBooking> = emptyList(),
    val months: List<PersonalMonth> = emptyList(),
)
