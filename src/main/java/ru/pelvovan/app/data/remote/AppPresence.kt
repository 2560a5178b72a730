package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Присутствие пользователя в приложении: версия установленного приложения,
 * платформа, время последнего визита и отметки по каналам (`app` / `site`).
 *
 * `via` по умолчанию — `"never"`.
 */
@Serializable
data class AppPresence(
    @SerialName("user_id") val userId: String,
    val via: String = "never",
    @SerialName("app_version") val appVersion: String? = null,
    val platform: String? = null,
    @SerialName("last_seen_at") val lastSeenAt: String? = null,
    val outdated: Boolean = false,
    @SerialName("app_seen_at") val appSeenAt: String? = null,
    @SerialName("site_seen_at") val siteSeenAt: String? = null,
    @SerialName("app_since") val appSince: String? = null,
)
