/*
 * JSON reply to a mark request; every field has a default, so any key missing from the response
 * decodes as false or zero instead of failing.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MarkResponse(
    val consumed: Boolean = false,
    @SerialName("no_subscription") val noSubscription: Boolean = false,
    @SerialName("makeup_revoked") val makeupRevoked: Boolean = false,
    @SerialName("awards_removed") val awardsRemoved: Int = 0,
    @SerialName("awards_kept") val awardsKept: Int = 0,
)
