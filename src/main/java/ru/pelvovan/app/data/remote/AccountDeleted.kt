package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Ответ на удаление аккаунта: признак успеха и дата удаления данных. */
@Serializable
data class AccountDeleted(
    val ok: Boolean = false,
    @SerialName("erase_at") val eraseAt: String? = null,
)
