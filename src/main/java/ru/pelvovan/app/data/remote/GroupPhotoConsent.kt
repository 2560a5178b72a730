package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Сводка согласий на съёмку по группе.
 */
@Serializable
data class GroupPhotoConsent(
    val enrolled: Int = 0,
    val allowed: Int = 0,
    val families: Int? = null,
    /** Дети с отказом от съёмки. */
    val refused: List<PhotoConsentChild> = emptyList(),
    /** Записаны, но согласие на съёмку ещё не заполнено. */
    val unasked: List<PhotoConsentChild> = emptyList(),
    @SerialName("refused_warning") val refusedWarning: String? = null,
    @SerialName("unasked_warning") val unaskedWarning: String? = null,
)
