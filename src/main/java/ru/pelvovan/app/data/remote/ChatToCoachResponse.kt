/*
 * Decodes a result where absent fields default to ok true, moved 0 and coachName null.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ChatToCoachResponse(
    val ok: Boolean = true,
    val moved: Int = 0,
    @SerialName("coach_name") val coachName: String? = null,
)
