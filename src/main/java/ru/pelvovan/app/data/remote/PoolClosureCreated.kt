package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Результат массового закрытия. */
@Serializable
data class PoolClosureCreated(
    val ok: Boolean = true,
    val id: String? = null,
    @SerialName("sessions_canceled") val sessionsCanceled: Int = 0,
    val notified: Int = 0,
)
