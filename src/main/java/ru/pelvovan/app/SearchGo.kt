package ru.pelvovan.app

/**
 * Куда идти, когда выбрано найденное.
 */
class SearchGo(
    val open: (Section) -> Unit,
    val tab: (Int) -> Unit,
    val profile: () -> Unit,
    /** Короткое сообщение поверх экрана. */
    val toast: (String) -> Unit,
)
