package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/** Тело запроса удаления аккаунта — текущий пароль. */
@Serializable
data class AccountDeleteRequest(val password: String)
