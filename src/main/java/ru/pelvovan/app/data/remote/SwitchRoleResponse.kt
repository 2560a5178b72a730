package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/**
 * Ответ на смену роли: актуальный список ролей и активная роль.
 */
@Serializable
data class SwitchRoleResponse(
    val ok: Boolean = true,
    val role: String,
    val roles: List<String> = emptyList(),
)
