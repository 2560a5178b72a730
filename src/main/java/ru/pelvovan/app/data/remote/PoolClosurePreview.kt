package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/** Превью массового закрытия — сколько сессий / семей затронет. */
@Serializable
data class PoolClosurePreview(
    val sessions: Int = 0,
    val families: Int = 0,
    val message: String = "",
)
