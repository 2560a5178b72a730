/*
 * Serializable request body with the athlete id as athlete_id and an optional ignore_age flag,
 * null by default.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class EnrollRequest(
    @SerialName("athlete_id") val athleteId: String,
    @SerialName("ignore_age") val ignoreAge: Boolean? = null,   // override возраста
)
