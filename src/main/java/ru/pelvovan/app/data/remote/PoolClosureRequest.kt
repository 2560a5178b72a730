/*
 * Serializable closure request with start and end strings, a reason, optional reason text and
 * message, and a notify flag.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PoolClosureRequest(
    @SerialName("starts_at") val startsAt: String,
    @SerialName("ends_at") val endsAt: String,
    val reason: String,
    @SerialName("reason_text") val reasonText: String? = null,
    val message: String? = null,
    val notify: Boolean,
)
