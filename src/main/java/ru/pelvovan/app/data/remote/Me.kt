/*
 * Holds the signed-in user's profile decoded from JSON; only id is required, and every other key
 * falls back to its default.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Профиль текущего пользователя. */
@Serializable
data class Me(
    val id: String,
    val phone: String = "",
    @SerialName("first_name") val firstName: String? = null,
    @SerialName("last_name") val lastName: String? = null,
    val email: String? = null,
    val role: String = "",
    val roles: List<String> = emptyList(),
    @SerialName("password_is_default") val passwordIsDefault: Boolean = false,
) {
    /**
     * Puts the last name first and drops nulls: lastName "L" with firstName "F" gives "L F", and
     * both null give "".
     */
    val fullName: String get() = listOfNotNull(lastName, firstName).joinToString(" ")
}
