package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/** Whether a staff member has opened the app and/or the site. */
@Serializable
data class StaffSeen(
    val name: String = "",
    val app: Boolean = false,
    val site: Boolean = false,
)
