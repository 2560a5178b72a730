package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Закрытие бассейна на сетке: [period] — подпись времени. */
@Serializable
data class PoolWeekClosure(
    @SerialName("starts_at") val startsAt: String? = null,
    @SerialName("ends_at") val endsAt: String? = null,
    val title: String = "",
    val period: String = "",
)
