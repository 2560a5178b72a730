/*
 * Reminder result counts; each field defaults to zero when its JSON key is missing.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RemindResponse(
    val sent: Int = 0,
    val skipped: Int = 0,
    @SerialName("already_today") val alreadyToday: Int = 0,
)
