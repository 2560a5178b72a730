package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Ответ присутствия установок.
 */
@Serializable
data class AppPresenceResponse(
    val items: List<AppPresence> = emptyList(),
    @SerialName("published_version") val publishedVersion: String? = null,
    @SerialName("window_days") val windowDays: Int = 60,
    val ready: Boolean = false,
)
