/*
 * Models a serializable JSON object with an ok flag, two optional ids and an already flag.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so absent keys decode as ok true, null ids and already false.
 */
@Serializable
data class GuardianApproved(
    val ok: Boolean = true,
    @SerialName("athlete_id") val athleteId: String? = null,
    @SerialName("user_id") val userId: String? = null,
    val already: Boolean = false,
)
