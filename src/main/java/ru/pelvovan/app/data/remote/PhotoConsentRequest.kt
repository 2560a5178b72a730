/*
 * Request body carrying a consent flag, with an optional athlete_id that is null by default.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PhotoConsentRequest(
    val consent: Boolean,
    @SerialName("athlete_id") val athleteId: String? = null,
)
