package ru.pelvovan.app.ui.coach

/** Состояние отправки одной карточки. */
enum class MediaJobState { Sending, Failed }
