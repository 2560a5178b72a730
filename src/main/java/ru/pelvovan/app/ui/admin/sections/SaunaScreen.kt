package ru.pelvovan.app.ui.admin.sections

import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.isoDayNumber
import kotlinx.datetime.plus
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.core.design.plural
import ru.pelvovan.app.core.design.shiftDays
import ru.pelvovan.app.data.remote.SaunaBooking

// Дни недели (1..7) — порядок и короткие русские названия для UI.
private val WEEK_SHORT = listOf("", "пн", "вт", "ср", "чт", "пт", "сб", "вс")

// Сетка месяца целыми неделями (пн..вс) для заданного «yyyy-MM».
// Ячейки соседних месяцев в первой и последней неделе включены.
internal fun monthGrid(month: String): List<String> {
    val first = LocalDate.parse("$month-01")
    // Отступ до понедельника (ISO: пн=1..вс=7).
    val startOffset = first.dayOfWeek.isoDayNumber - 1
    // If the month starts on a Wednesday, the offset is 2 and the grid begins on the Monday
    // before.
    val gridStart = first.plus(-startOffset, DateTimeUnit.DAY)
    val last = first.plus(1, DateTimeUnit.MONTH).plus(-1, DateTimeUnit.DAY)
    // Pads the grid forward to Sunday, so the list length is always a multiple of 7.
    val endOffset = 7 - last.dayOfWeek.isoDayNumber
    val gridEnd = last.plus(endOffset, DateTimeUnit.DAY)
    val out = ArrayList<String>()
    var d = gridStart
    while (d <= gridEnd) {
        out.add(d.toString())
        d = d.plus(1, DateTimeUnit.DAY)
    }
    return out
}

// ISO день недели какой-либо даты (1..7); при ошибке разбора — 1.
private fun weekdayOf(day: String): Int = runCatching {
    LocalDate.parse(day).dayOfWeek.isoDayNumber
}.getOrDefault(1)

// Интервал «ЧЧ:ММ–ЧЧ:ММ» от времени начала на hours часов (с переходом через полночь).
internal fun saunaTime(from: String, hours: Int): String {
    fun two(i: Int) = i.toString().padStart(2, '0')
    // Non-numeric or missing parts count as 0.
    val parts = from.split(":").map { it.toIntOrNull() ?: 0 }
    val h = parts.getOrElse(0) { 0 }
    val m = parts.getOrElse(1) { 0 }
    // Taking the sum modulo 1440 wraps past midnight, so "22:30" with 3 hours gives 1530 % 1440 =
    // 90 and prints "22:30–01:30".
    val total = (h * 60 + m + hours * 60) % 1440
    val eh = total / 60
    val em = total % 60
    return "${two(h)}:${two(m)}–${two(eh)}:${two(em)}"
}

// Заголовок дня: «Пн, » + отформатированная дата.
internal fun dayTitle(day: String): String {
    // Index 0 of WEEK_SHORT is blank, so ISO numbers 1..7 index it directly.
    val wd = WEEK_SHORT[weekdayOf(day)].replaceFirstChar { it.uppercase() }
    return "$wd, ${formatDate(day)}"
}

// Разбивка взрослые/дети для строки брони; без неё — общее число человек.
private fun peopleText(b: SaunaBooking): String {
    val a = b.adults
    val k = b.kids
    if (a != null && k != null) {
        val parts = listOfNotNull(
            a.takeIf { it > 0 }?.let { plural(it, "взрослый", "взрослых", "взрослых") },
            k.takeIf { it > 0 }?.let { plural(it, "ребёнок", "ребёнка", "детей") },
        )
        // If both counts are 0, this returns an empty string.
        return parts.joinToString(", ")
    }
    return "${b.people} чел."
}

// Дни серии брони от day до until по правилу every
// ("day", "2weeks", "month", иначе — каждую неделю по выбранным дням).
private fun planDays(f: SaunaForm): List<String> {
    // Plain string comparison orders ISO yyyy-MM-dd dates correctly.
    if (f.every.isEmpty() || f.until.isEmpty() || f.until <= f.day) return emptyList()
    val out = ArrayList<String>()
    // «Ежемесячно»: с шагом +1 мес, не более 14 месяцев; то же число месяца, что у day.
    if (f.every == "month") {
        val start = runCatching { LocalDate.parse(f.day) }.getOrNull() ?: return emptyList()
        var n = 0
        while (n < 14) {
            val d = runCatching { start.plus(n, DateTimeUnit.MONTH) }.getOrNull()
            // Конец месяца с меньшим числом вернёт другую дату — пропускаем.
            if (d != null && d.dayOfMonth == start.dayOfMonth) {
                val ds = d.toString()
                if (ds > f.until) break
                out.add(ds)
            }
            n++
        }
        return out
    }

    // По дням / каждую неделю / через неделю.
    val selected = if (f.weekdays.isEmpty()) setOf(weekdayOf(f.day)) else f.weekdays.toSet()
    // With no weekdays chosen, only the start day's weekday repeats.
    val week0 = shiftDays(f.day, 1 - weekdayOf(f.day)) // пн недели первого дня
    var d = f.day
    var safety = 0
    // The counter stops the scan after 400 days even when until is later.
    while (d <= f.until && safety++ < 400) {
        when (f.every) {
            "day" -> out.add(d)
            else -> if (weekdayOf(d) in selected) {
                // Counts whole weeks from the Monday of the first week, and "2weeks" keeps only
                // even weeks.
                val wi = (LocalDate.parse(d).toEpochDays() - LocalDate.parse(week0).toEpochDays()) / 7
                if (f.every != "2weeks" || wi % 2 == 0L) out.add(d)
            }
        }
        d = shiftDays(d, 1)
    }
    return out
}
