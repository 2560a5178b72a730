package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/**
 * Change-password request body: the current password, the new one,
 * and an optional refresh token that is left out of the payload when null.
 */
@Serializable
data class ChangePasswordRequest(
    val current: String,
    val next: String,
    val refreshToken: String? = null,
)
