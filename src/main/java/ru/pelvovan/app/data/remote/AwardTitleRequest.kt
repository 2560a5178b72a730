/*
 * Serializable record of athlete, nomination, title and season, plus a note that defaults to null.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AwardTitleRequest(
    @SerialName("athlete_id") val athleteId: String,
    val nomination: String,
    val title: String,
    val season: String,
    val note: String? = null,
)
