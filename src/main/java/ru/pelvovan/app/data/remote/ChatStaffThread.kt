/*
 * Serializable thread summary mapping snake_case JSON keys to properties; every field has a
 * default, so absent keys decode to empty, null or zero.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ChatStaffThread(
    @SerialName("coach_id") val coachId: String = "",
    @SerialName("coach_name") val coachName: String? = null,
    @SerialName("last_body") val lastBody: String? = null,
    @SerialName("last_at") val lastAt: String? = null,
    val waiting: Int = 0,
    @SerialName("answered_by") val answeredBy: String? = null,
) {
    /**
     * Uses the fixed label when the name is null, empty or whitespace only.
     */
    val title: String get() = coachName?.takeIf { it.isNotBlank() } ?: "Тренер"
}
