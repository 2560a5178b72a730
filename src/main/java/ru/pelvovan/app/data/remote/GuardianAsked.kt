package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Свой запрос доступа основному родителю; [expired] — срок ответа вышел. */
@Serializable
data class GuardianAsked(
    val id: String,
    val expired: Boolean = false,
    val text: String? = null,
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("expires_at") val expiresAt: String? = null,
)
