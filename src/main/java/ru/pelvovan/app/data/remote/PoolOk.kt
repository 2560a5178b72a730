package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/** Простой ok-ответ. */
@Serializable
data class PoolOk(val ok: Boolean = true)
