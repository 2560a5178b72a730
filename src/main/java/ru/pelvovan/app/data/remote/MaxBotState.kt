package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Состояние бота мессенджера MAX. */
@Serializable
data class MaxBotState(
    val available: Boolean = false,
    val linked: Boolean = false,
    val on: Boolean = false,
    @SerialName("bot_url") val botUrl: String? = null,
    val bots: List<MaxBotProfile>? = null,
)
