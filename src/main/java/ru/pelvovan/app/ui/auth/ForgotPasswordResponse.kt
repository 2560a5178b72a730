/*
 * Serializable reply with state, message and optional masked_email; missing keys decode to
 * defaults.
 */
package ru.pelvovan.app.ui.auth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ForgotPasswordResponse(
    val state: String = "",
    val message: String = "",
    @SerialName("masked_email")
    val maskedEmail: String? = null
)
