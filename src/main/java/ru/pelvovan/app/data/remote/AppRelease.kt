package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Сведения о выпуске приложения. */
@Serializable
data class AppRelease(
    val version: String? = null,
    val size: Long = 0,
    @SerialName("published_at") val publishedAt: String? = null,
)
