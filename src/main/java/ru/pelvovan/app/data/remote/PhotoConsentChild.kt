/*
 * Serializable pair of an athlete id, read and written as athlete_id, and a display name.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PhotoConsentChild(
    @SerialName("athlete_id") val athleteId: String,
    val name: String,
)
