package ru.pelvovan.app.ui.client

/** Направление записи: ключ, заголовок и счётчик. */
internal data class SignupDirection(
    val key: String,
    val title: String,
    val count: Int,
)
