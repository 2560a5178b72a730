/*
 * Serializable login body carrying phone and password; userAgent may be left out and defaults to
 * null.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(
    val phone: String,
    val password: String,
    /** Прислать свой UA. */
    val userAgent: String? = null,
)
