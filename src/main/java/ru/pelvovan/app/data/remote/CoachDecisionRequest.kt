/*
 * Serializable coach decision request in which every field is optional and defaults to null.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CoachDecisionRequest(
    val note: String? = null,
    @SerialName("family_user_id") val familyUserId: String? = null,
    val twin: String? = null,
)
