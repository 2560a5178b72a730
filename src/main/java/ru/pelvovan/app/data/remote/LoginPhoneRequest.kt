/*
 * Serializable body holding one required phone string under the key phone.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class LoginPhoneRequest(
    val phone: String
)
