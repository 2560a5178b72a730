/*
 * Decodes one chat row from JSON, mapping snake_case keys to properties; every property has a
 * default, so a missing key yields an empty string, null or zero instead of a decoding error.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ChatCoachRow(
    @SerialName("athlete_id") val athleteId: String = "",
    @SerialName("athlete_name") val athleteName: String = "",
    @SerialName("athlete_middle_name") val athleteMiddleName: String? = null,
    @SerialName("middle_name") val middleName: String? = null,
    @SerialName("group_name") val groupName: String? = null,
    @SerialName("client_id") val clientId: String = "",
    @SerialName("parent_name") val parentName: String? = null,
    @SerialName("last_body") val lastBody: String? = null,
    @SerialName("last_at") val lastAt: String? = null,
    val waiting: Int = 0,
) {
    /**
     * Uses athleteMiddleName when present and falls back to middleName only if it is null; this is
     * computed on each access and is not serialized.
     */
    val athleteFullName: String get() = kidFullName(athleteName, athleteMiddleName ?: middleName)
}
