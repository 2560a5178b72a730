package ru.pelvovan.app.ui.admin.sections

import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.data.remote.MoneyReceipt
import ru.pelvovan.app.ui.admin.kidFullName

/**
 * Index 0 is blank so months 1–12 index directly; 0 or out-of-range gives blank and no month is
 * shown.
 */
private val SINCE_MONTH = listOf(
    "", "января", "февраля", "марта", "апреля", "мая", "июня",
    "июля", "августа", "сентября", "октября", "ноября", "декабря",
)

/** Печатаемая сумма чека: фактическая операция либо ожидаемый «к оплате». */
private fun MoneyReceipt.shownAmount(): Long = when {
    // An existing operation wins; an unparsable amount counts as 0, and fractions are truncated.
    id != null -> (amount?.toDoubleOrNull() ?: 0.0).toLong()
    // Checked before isBeforeStart, so money already paid shows even before classes start.
    paid > 0 -> paid.toLong()
    isBeforeStart -> 0L
    else -> (expected?.price ?: 0.0).toLong()
}

/** «Внесено» как число. */
internal fun MoneyReceipt.paidSum(): Double = paid

/** Чек без операции, внесённый до начала занятий. */
internal val MoneyReceipt.isBeforeStart: Boolean get() = id == null && beforeStart

/**
 * Подпись «до начала занятий», дополненная датой или месяцем старта, если они известны.
 */
private fun MoneyReceipt.beforeStartWords(): String {
    val st = startsOn.orEmpty()
    val since: String? = when {
        st.length >= 10 -> "с " + formatDate(st.take(10))
        // Seven characters are read as year-month; characters 5–6 give the month number.
        st.length == 7 -> st.substring(5, 7).toIntOrNull()?.let { SINCE_MONTH.getOrElse(it) { "" } }
            ?.takeIf { it.isNotEmpty() }?.let { "с $it" }
        else -> null
    }
    return if (since != null) "до начала занятий ($since)" else "до начала занятий"
}

private fun them(n: Int): String = if (n == 1) "ему" else "им"

internal val MoneyReceipt.fullName: String get() = kidFullName(athleteName, athleteMiddleName)
