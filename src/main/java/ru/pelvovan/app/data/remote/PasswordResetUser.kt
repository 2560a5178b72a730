/*
 * User attached to a password-reset reply; only id must be present.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class PasswordResetUser(
    val id: String,
    val name: String? = null,
    val phone: String? = null,
)
