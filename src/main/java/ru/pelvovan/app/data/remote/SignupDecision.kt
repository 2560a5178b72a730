/*
 * Serializable record in which every field defaults to null, so absent keys decode as null; two
 * fields read snake_case keys.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SignupDecision(
    val note: String? = null,
    @SerialName("family_user_id") val familyUserId: String? = null,
    @SerialName("first_month") val firstMonth: FirstMonthChoice? = null,
    val twin: String? = null,
)
