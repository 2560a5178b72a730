package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Ответ на сохранение профиля: ok, изменился ли номер телефона и сколько
 * анкет обновлено. Если сервер освободил аккаунт, здесь же `released`.
 */
@Serializable
data class ProfileSaved(
    val ok: Boolean = true,
    @SerialName("phone_changed") val phoneChanged: Boolean = false,
    @SerialName("anketas_updated") val anketasUpdated: Int = 0,
    val released: ReleasedAccount? = null,
)
