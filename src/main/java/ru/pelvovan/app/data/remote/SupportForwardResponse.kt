package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/** Что вернул бэк на пересылку. */
@Serializable
data class SupportForwardResponse(
    val ok: Boolean = true,
    val moved: Int = 0,
)
