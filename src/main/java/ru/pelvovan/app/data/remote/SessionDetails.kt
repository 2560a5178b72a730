/*
 * Holds one session's serialized details: the session, its roster, announcements and an optional
 * pay month.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Session and roster must be present; missing announcements decode as empty and missing pay_month
 * as null.
 */
@Serializable
data class SessionDetails(
    val session: Session,
    val roster: List<RosterEntry>,
    val announcements: List<Announcement> = emptyList(),
    @SerialName("pay_month") val payMonth: String? = null,
)
