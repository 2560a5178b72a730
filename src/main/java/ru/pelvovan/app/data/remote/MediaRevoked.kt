package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Ответ на отзыв (удаление) медиа. `alreadyRevoked=true`, если медиа уже было отозвано.
 */
@Serializable
data class MediaRevoked(
    val ok: Boolean = true,
    @SerialName("already_revoked") val alreadyRevoked: Boolean = false,
    val message: String? = null,
)
