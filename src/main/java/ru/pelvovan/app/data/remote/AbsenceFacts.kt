/*
 * Serializable absence details; fields missing from the JSON decode as null or zero, and the
 * last_attended key fills lastAttended.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AbsenceFacts(
    val kind: String? = null,
    val missed: Int = 0,
    val lessons: Int = 0,
    val since: String? = null,
    @SerialName("last_attended") val lastAttended: String? = null,
)
