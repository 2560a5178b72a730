/*
 * Carries a single user identifier, serialized under the user_id key.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class OwnerRequest(
    @SerialName("user_id")
    val userId: String,
)
