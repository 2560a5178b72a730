package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/** Тело запроса на смену активной роли. */
@Serializable
data class SwitchRoleRequest(
    val role: String,
)
