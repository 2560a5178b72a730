/*
 * Decodes a pending absence entry: the id key is required, and other absent keys become null, or
 * false for by_me.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AbsencePending(
    val id: String,
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("coach_name") val coachName: String? = null,
    @SerialName("by_me") val byMe: Boolean = false,
)
