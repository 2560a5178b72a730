package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Тело запроса на изменение ссылки на личного тренера; все поля необязательны.
 */
@Serializable
data class CoachPersonalRequest(
    val enabled: Boolean? = null,
    val url: String? = null,
    @SerialName("max_url") val maxUrl: String? = null,
)
