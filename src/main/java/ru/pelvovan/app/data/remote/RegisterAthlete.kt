/*
 * Athlete record from remote data; absent optional fields take the declared defaults.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RegisterAthlete(
    val id: String,
    val name: String,
    @SerialName("middle_name") val middleName: String? = null,
    val member: Boolean = true,
    val planned: Boolean = false,
    @SerialName("left_on") val leftOn: String? = null,
) {
    /**
     * Getter-only, so it is not serialized and is recomputed on each read.
     */
    val fullName: String get() = kidFullName(name, middleName)
}
