package ru.pelvovan.app.ui.coach

/** Данные экрана отправки: цель, число семей-получателей и предупреждения. */
data class MediaSendState(
    val target: MediaTarget,
    val families: Int? = null,
    val refusedWarning: String? = null,
    val unaskedWarning: String? = null,
    /** Проверка согласий не удалась. */
    val consentFailed: Boolean = false,
)
