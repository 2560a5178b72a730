package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Данные для подсказок — родитель + дети.
 */
@Serializable
data class HintFamily(
    @SerialName("user_id") val userId: String,
    val name: String? = null,
    val phone: String? = null,
    val children: List<HintChild> = emptyList(),
)
