package ru.pelvovan.app

/**
 * Запись журнала: [pending] — отметка ещё не подтверждена сервером,
 * [handled] вызывается, когда запись обработана.
 */
class SaunaEntry(val pending: Boolean, val handled: () -> Unit)
