package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Правка своего профиля. Смена телефона идёт с паролем и текущим refresh-токеном.
 */
@Serializable
data class ProfileRequest(
    val first: String? = null,
    val last: String? = null,
    val email: String? = null,
    val phone: String? = null,
    @SerialName("password_confirm") val passwordConfirm: String? = null,
    val refresh: String? = null,
)
