/*
 * Decoded password-reset reply: password is required, while ok defaults to true and user may be
 * absent.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class PasswordResetResponse(
    val ok: Boolean = true,
    val password: String,
    val user: PasswordResetUser? = null,
)
