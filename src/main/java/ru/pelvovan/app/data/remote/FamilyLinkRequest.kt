/*
 * Serializable request body sending the other user's id under the JSON key with_user_id.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FamilyLinkRequest(
    @SerialName("with_user_id") val withUserId: String,
)
