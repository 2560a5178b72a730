package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/** Сколько обращений ждут ответа. */
@Serializable
data class SupportWaiting(val count: Int = 0)
