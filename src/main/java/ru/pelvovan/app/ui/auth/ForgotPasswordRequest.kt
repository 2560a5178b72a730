/*
 * serializable password recovery request where phone is required and email, passport and child
 * birth date default to null
 */
package ru.pelvovan.app.ui.auth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * childBirthDate is read and written under the child_birth_date key
 */
@Serializable
data class ForgotPasswordRequest(
    val phone: String,
    val email: String? = null,
    val passport: String? = null,
    @SerialName("child_birth_date") val childBirthDate: String? = null
)
