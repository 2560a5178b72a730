package ru.pelvovan.app.ui.admin

/** Дети, чей месяц старта не записали. */
internal data class FirstMonthFailed(val child: String, val reason: String)
