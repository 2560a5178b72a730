/*
 * Decodes a response whose absent fields take defaults: ok true, athleteId and archived null,
 * familyLinked false.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SameChildResult(
    val ok: Boolean = true,
    @SerialName("athlete_id") val athleteId: String? = null,
    val archived: String? = null,
    @SerialName("family_linked") val familyLinked: Boolean = false,
)
