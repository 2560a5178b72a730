package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Состояние ссылки на личного тренера: включена ли она, ссылки и кем и когда включена.
 */
@Serializable
data class CoachPersonal(
    val enabled: Boolean = false,
    val url: String? = null,
    @SerialName("max_url") val maxUrl: String? = null,
    @SerialName("enabled_at") val enabledAt: String? = null,
    @SerialName("enabled_by_name") val enabledByName: String? = null,
    @SerialName("enabled_by_self") val enabledBySelf: Boolean = false,
)
