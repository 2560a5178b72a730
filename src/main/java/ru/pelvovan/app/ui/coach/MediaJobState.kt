package ru.pelvovan.app.ui.coach

/** Состояние отправки одной карточки. */
internal enum class MediaJobState { Sending, Failed }
