package ru.pelvovan.app.ui.coach

/** Итог напоминаний: сколько отправлено и скольким уже было напомнено. */
data class RemindTally(val sent: Int, val already: Int)
