/*
 * Serializable request body naming an athlete for a paper certificate; kind defaults to
 * enterobiasis.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PaperCertRequest(
    @SerialName("athlete_id") val athleteId: String,
    val kind: String = "enterobiasis",
)
