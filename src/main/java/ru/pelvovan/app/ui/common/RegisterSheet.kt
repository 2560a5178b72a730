/*
 * Builds a month attendance grid from a RegisterResponse. Each athlete's mark for each
 * non-canceled session becomes a display cell, and these cells feed a per-row "attended/counted"
 * total and a rounded monthly percentage. RegisterSheet finishes all of this before layout. It
 * then reuses one section lambda for members, guests and those who left, and all sections share
 * one horizontal scroll state so their session columns stay aligned. The guest and left sections
 * sit behind fold toggles. A legend, an optional hint and the coach notes follow. Month changes go
 * out through onShiftMonth, and the forward button is disabled from the current month on.
 */
package ru.pelvovan.app.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.EmptyState
import ru.pelvovan.app.core.design.FoldKicker
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.SectionKicker
import ru.pelvovan.app.core.design.Cyan700
import ru.pelvovan.app.core.design.dayNumber
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.lessons
import ru.pelvovan.app.core.design.monthTitle
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.Paper
import ru.pelvovan.app.core.design.PoolCornerSmall
import ru.pelvovan.app.core.design.PoolScreenPadding
import ru.pelvovan.app.core.design.today
import ru.pelvovan.app.core.design.weekdayOf
import ru.pelvovan.app.core.design.weekdayShort
import ru.pelvovan.app.data.remote.RegisterMark
import ru.pelvovan.app.data.remote.RegisterResponse
import androidx.compose.foundation.layout.FlowRowScope

/* Журнал за месяц с навигацией по месяцам: занятия колонками, спортсмены строками.
 * Гости и ушедшие — в свёрнутых разделах под основной группой. */

/** Пропуск с отработкой показывается клеткой отработки с её датой (ДД.ММ). */
private fun shownOf(mark: RegisterMark?, date: String, member: Boolean): Shown {
    // cellOf decides the base cell. Only a Missed or MissedExcused result can then be replaced by
    // make-up information.
    val cell = cellOf(mark, date, member)
    // Attended, Future, Pending and None pass through unchanged, with no caption under them.
    if (cell != Cell.Missed && cell != Cell.MissedExcused) return Shown(cell)
    val restored = mark?.restoredOn
    // restoredOn is checked before restoreBookedOn, so a mark that has both shows as Restored with
    // the restored day.
    if (restored != null) return Shown(Cell.Restored, ddmm(restored))
    val to = mark?.restoreBookedOn
    // The arrow prefix separates a booked make-up from a completed one, which shows the bare day.
    if (to != null) return Shown(Cell.Restoring, "→" + ddmm(to))
    return Shown(cell)
}

/**
 * Takes characters 9–10 as the day and 6–7 as the month, which assumes a "YYYY-MM-DD…" prefix.
 * Shorter strings are returned as they are, and the separators are not checked.
 */
private fun ddmm(iso: String): String =
    if (iso.length >= 10) "${iso.substring(8, 10)}.${iso.substring(5, 7)}" else iso

/**
 * Dates are compared as strings, so the ordering is only correct when date and today() share the
 * same zero-padded year-month-day layout. A session dated today is never "> today", so it falls to
 * the past-side branches.
 */
private fun cellOf(mark: RegisterMark?, date: String, member: Boolean): Cell {
    val today = today()
    // With no mark, members get Future for upcoming sessions. Past unmarked sessions, and every
    // unmarked session of a non-member, become None, which the legend does not list.
    if (mark == null) return if (member && date > today) Cell.Future else Cell.None
    // "late" counts the same as "attended". A canceled mark on a past date is treated as a miss.
    // Any other status is Future if the date is ahead, otherwise Pending.
    return when (mark.status) {
        "late", "attended" -> Cell.Attended
        "missed", "canceled" -> {
            // Отменённое ещё не прошло — не ошибка, а будущее занятие.
            if (mark.status == "canceled" && date > today) Cell.Future
            // Предупредил заранее или пропустил по уважительной причине — отдельная отметка.
            else if (!mark.excused && !mark.warned) Cell.Missed else Cell.MissedExcused
        }
        else -> if (date > today) Cell.Future else Cell.Pending
    }
}

/** «Фамилия Имя Отчество» → «Фамилия И. О.». */
private fun shortName(full: String): String {
    // Splitting on single spaces and dropping blanks keeps double spaces from producing empty
    // parts.
    val p = full.trim().split(' ').filter { it.isNotBlank() }
    // A single word or an empty name is returned as given, without trimming.
    if (p.size < 2) return full
    // At most two initials are taken, so "A Bb Cc Dd" becomes "A B. C." and any fourth word is
    // dropped.
    val abbr = p.drop(1).take(2).joinToString("") { " ${it.first()}." }
    return "${p[0]}$abbr"
}

/**
 * Callers must pass month as "YYYY-MM". It is used to build a full date for the title and is
 * compared as a string against today().take(7) to gate the forward button.
 */
@Composable
fun RegisterSheet(
    register: RegisterResponse,
    month: String,
    onShiftMonth: (delta: Int) -> Unit,
    hint: String? = null,
) {
    // Appending "-01" gives monthTitle a full date. Only the first letter is capitalised, because
    // the header uses the fully upper-cased form separately.
    val monthName = monthTitle("$month-01").replaceFirstChar { it.uppercase() }
    // The key is "athleteId:sessionId". If two marks share a pair, associateBy keeps the last one.
    val marks = register.marks.associateBy { "${it.athleteId}:${it.sessionId}" }
    // Canceled sessions get no column at all. Sorting uses startsAt and falls back to date when it
    // is null.
    val sessions = register.sessions.filter { it.status != "canceled" }
        .sortedBy { it.startsAt ?: it.date }

    // Month-wide sums, accumulated row by row below and used only for the percentage.
    var attended = 0
    var counted = 0
    val rows = register.athletes.map { a ->
        var rowAttended = 0
        var rowCounted = 0
        // Cells keep the sorted session order, so cell index i lines up with header column i.
        val cells = sessions.map { s ->
            val shown = shownOf(marks["${a.id}:${s.id}"], s.date.take(10), a.member)
            // Only Attended adds to the numerator. Restored and Restoring enter the denominator
            // only, so a completed make-up still lowers the ratio.
            if (shown.cell == Cell.Attended) rowAttended++
            // Отмеченные занятия — база и для итога, и для процента.
            if (shown.cell == Cell.Attended ||
                shown.cell == Cell.Missed ||
                shown.cell == Cell.MissedExcused ||
                shown.cell == Cell.Restored ||
                shown.cell == Cell.Restoring
            ) rowCounted++
            shown
        }
        // Every row, including guests and those who left, feeds the month percentage.
        attended += rowAttended
        counted += rowCounted
        // member wins over planned. A non-member with planned set is treated as having left, and
        // everyone else is a guest.
        val place = when {
            a.member -> Place.Member
            a.planned -> Place.Gone
            else -> Place.Guest
        }
        val note = when (place) {
            // When leftOn is null the note is just "ушёл" with no date.
            Place.Gone -> a.leftOn?.let { "ушёл ${formatDate(it)}" } ?: "ушёл"
            // The guest note lists the dayNumber of each column session where the guest has a
            // non-canceled mark, for example "гость 3, 17". If there are none, the list turns null
            // and the note falls back to "гость".
            Place.Guest -> sessions.mapNotNull { s ->
                // Дни, где у гостя есть отметка, кроме отменённых.
                val m = marks["${a.id}:${s.id}"]
                if (m != null && m.status != "canceled") dayNumber(s.date) else null
            }.ifEmpty { null }?.let { "гость ${it.joinToString(", ")}" } ?: "гость"
            Place.Member -> null
        }
        // Итог строки: явки из отмеченных занятий, «5/6».
        val total = if (rowCounted > 0) "$rowAttended/$rowCounted" else "—"
        // The row stores the shortened name, its section, its note and the cells in column order.
        JournalRow(shortName(a.fullName), place, note, cells, total)
    }

    // Сводка: занятий в месяце · прошло · посещаемость (с округлением).
    val done = sessions.count { it.date.take(10) < today() }
    // Integer division that rounds half up, by adding counted / 2 before dividing. For 2 attended
    // of 3 counted: (200 + 1) / 3 = 67. When nothing is counted the result is 0 rather than a
    // division by zero.
    val pct = if (counted > 0) (attended * 100 + counted / 2) / counted else 0
    val stats = "${lessons(sessions.size)} в месяце · прошло $done · посещаемость $pct%"

    Column(Modifier.fillMaxWidth()) {
        Text(
            stats,
            modifier = Modifier.padding(horizontal = PoolScreenPadding, vertical = 4.dp),
            color = Neutral700, fontSize = 14.sp, lineHeight = 19.sp,
        )

        Row(
            Modifier.padding(horizontal = PoolScreenPadding, vertical = 2.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // The sheet does not change the month itself. The caller receives -1 or +1 and must
            // supply a new register and month.
            PoolButton(
                "← месяц",
                { onShiftMonth(-1) },
                variant = PoolButtonVariant.Ghost,
                compact = true,
            )
            // This is a string comparison of "YYYY-MM" values, so forward navigation stops once
            // month equals the current month.
            PoolButton(
                "месяц →",
                { onShiftMonth(1) },
                variant = PoolButtonVariant.Ghost,
                compact = true,
                enabled = month < today().take(7),
            )
        }

        // A month made up only of canceled sessions also lands here, and then the legend, hint and
        // coach notes are skipped as well.
        if (sessions.isEmpty()) {
            EmptyState(
                "Тренировок в этом месяце не было",
                "Выберите другой месяц или другую группу.",
            )
        } else {
            val rowsAll = rows
            val members = rowsAll.filter { it.place == Place.Member }
            val guests = rowsAll.filter { it.place == Place.Guest }
            val gone = rowsAll.filter { it.place == Place.Gone }
            // The fold states are remembered inside this branch. They start closed again after the
            // sheet passes through the empty state.
            var guestsOpen by remember { mutableStateOf(false) }
            var goneOpen by remember { mutableStateOf(false) }
            // One scroll state shared by every section, so all the cell grids scroll together
            // under a single header.
            val scroll = rememberScrollState()

            // The Boolean only adds the 30 dp header row (month name, weekdays, "итог"). Row notes
            // are drawn whenever a row has one, whatever the flag.
            val section: @Composable (List<JournalRow>, Boolean) -> Unit = { rows, notes ->
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = PoolScreenPadding, vertical = 6.dp),
                ) {
                // Имена зафиксированы, клетки ездят.
                Column(Modifier.width(118.dp).background(Paper)) {
                    // The 30 dp box matches the height of the day-header row on the right, so the
                    // name rows stay level with the cell rows.
                    if (notes) {
                        // Название месяца — над именами.
                        Box(
                            Modifier.height(30.dp),
                            contentAlignment = Alignment.BottomStart,
                        ) {
                            // Прижимаем к одной строке.
                            Text(
                                monthName.uppercase(),
                                color = Cyan700, maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                    }
                    // Each name row is 36 dp, the same height as the cell rows drawn later, so the
                    // two fixed-width and scrolling columns line up.
                    rows.forEach { r ->
                        Column(
                            Modifier.height(36.dp).padding(end = 6.dp),
                            verticalArrangement = Arrangement.Center,
                        ) {
                            Text(
                                r.name, color = Ink, fontSize = 14.sp,
                                lineHeight = 16.sp,
                                fontWeight = FontWeight.SemiBold,
                                maxLines = 1, overflow = TextOverflow.Ellipsis,
                            )
                            r.note?.let { note ->
                                Text(
                                    note, color = Cyan700, fontSize = 10.5.sp,
                                    lineHeight = 12.sp,
                                    fontStyle = FontStyle.Italic,
                                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                                )
                            }
                        }
                    }
                }
                // The scrolling width is 28 dp per session plus 46 dp for the total column.
                Column(Modifier.horizontalScroll(scroll)) {
                    if (notes) {
                        Row(Modifier.height(30.dp), verticalAlignment = Alignment.Bottom) {
                            sessions.forEach { s ->
                                Column(
                                    Modifier.width(28.dp),
                                    horizontalAlignment = Alignment.CenterHorizontally,
                                ) {
                                    // Weekday abbreviation above the day number. Both are centred
                                    // in the same 28 dp width as the cells below.
                                    Text(
                                        weekdayShort(weekdayOf(s.date)).uppercase(),
                                        color = Neutral700, fontSize = 9.5.sp, lineHeight = 11.sp,
                                    )
                                    Text(
                                        dayNumber(s.date),
                                        color = Ink, fontSize = 13.sp, lineHeight = 15.sp,
                                        fontWeight = FontWeight.SemiBold,
                                    )
                                }
                            }
                            Text(
                                "итог", modifier = Modifier.width(46.dp),
                                color = Neutral700, fontSize = 11.sp, lineHeight = 14.sp,
                                textAlign = TextAlign.End,
                            )
                        }
                    }
                    rows.forEach { r ->
                    Row(Modifier.height(36.dp), verticalAlignment = Alignment.CenterVertically) {
                        r.cells.forEach { c ->
                            val cell = c.cell
                            // Background, symbol and text colour all come from the Cell, and the
                            // legend uses the same fields.
                            Box(
                                Modifier.size(28.dp).clip(RoundedCornerShape(PoolCornerSmall))
                                    .background(cell.fill),
                                contentAlignment = Alignment.Center,
                            ) {
                                // A captioned cell shrinks the symbol to 12 sp and puts the 7.5 sp
                                // date under it, so both fit in the 28 dp square.
                                if (c.sub == null) Text(
                                    cell.sym, color = cell.ink,
                                    fontSize = 15.sp, lineHeight = 18.sp,
                                )
                                else Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                    Text(
                                        cell.sym, color = cell.ink, fontSize = 12.sp,
                                        lineHeight = 13.sp,
                                    )
                                    Text(
                                        c.sub, color = Cyan700,
                                        fontSize = 7.5.sp, lineHeight = 9.sp,
                                    )
                                }
                            }
                        }
                        Text(
                            r.total, modifier = Modifier.width(46.dp),
                            color = Neutral700, fontSize = 13.sp, lineHeight = 16.sp,
                            textAlign = TextAlign.End,
                        )
                    }
                }
                }
                }
            }
            // Drawn even when there are no members, so the header with month and days is always
            // shown.
            section(members, true)

            // An empty group shows no fold header at all.
            if (guests.isNotEmpty()) {
                FoldKicker(
                    "Приходили в гости", guests.size, guestsOpen,
                    onToggle = { guestsOpen = !guestsOpen },
                )
                if (guestsOpen) section(guests, false)
            }
            if (gone.isNotEmpty()) {
                FoldKicker(
                    "Ушли из группы", gone.size, goneOpen,
                    onToggle = { goneOpen = !goneOpen },
                )
                if (goneOpen) section(gone, false)
            }

            // Легенда знаков — отдельной строкой.
            FlowRow(
                Modifier.padding(horizontal = PoolScreenPadding, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // Legend entries reuse the same Cell styling as the grid. None has no entry.
                Legend(Cell.Attended, "был")
                Legend(Cell.Missed, "пропуск")
                Legend(Cell.MissedExcused, "◌ уважительно")
                Legend(Cell.Restored, "↩ отработал")
                Legend(Cell.Restoring, "↻ на отработке")
                Legend(Cell.Pending, "ещё не прислали")
                Legend(Cell.Future, "впереди")
            }

            // Подсказка — одной строкой под легендой.
            hint?.let {
                Text(
                    it, modifier = Modifier.padding(horizontal = PoolScreenPadding, vertical = 6.dp),
                    color = Neutral700, fontSize = 13.sp, lineHeight = 18.sp,
                )
            }

            // Заметки тренера для всей группы, по всем занятиям месяца.
            val totalNotes = register.sessions.filter { !it.coachNote.isNullOrBlank() }
            // Built from register.sessions rather than the filtered list, so notes on canceled
            // sessions are listed too.
            if (totalNotes.isNotEmpty()) {
                SectionKicker(
                    "Сказано всей группе",
                    modifier = Modifier.padding(horizontal = PoolScreenPadding),
                )
                totalNotes.forEach { s ->
                    Column(
                        Modifier.fillMaxWidth().padding(horizontal = PoolScreenPadding, vertical = 6.dp),
                    ) {
                        // Uses startsAt when present and the plain date otherwise. The weekday is
                        // always taken from date.
                        Text(
                            "${weekdayShort(weekdayOf(s.date))}, ${formatDate(s.startsAt ?: s.date)}",
                            color = Neutral700, fontSize = 13.sp, lineHeight = 17.sp,
                        )
                        // The fallback only satisfies the nullable type, because the filter above
                        // already excludes null and blank notes.
                        Text(
                            s.coachNote ?: "", color = Ink, fontSize = 14.sp, lineHeight = 19.sp,
                        )
                    }
                }
            }

            // Отступ снизу.
            Spacer(Modifier.height(24.dp))
        }
    }
}

/**
 * A cell with a blank symbol is shown as a 12 dp swatch of its fill colour. Otherwise its symbol
 * is drawn in its ink colour.
 */
@Composable
private fun Legend(cell: Cell, label: String) = Row(verticalAlignment = Alignment.CenterVertically) {
    if (cell.sym.isBlank()) Box(
        Modifier.size(12.dp).clip(RoundedCornerShape(PoolCornerSmall)).background(cell.fill),
    ) else Text(
        cell.sym, color = cell.ink, fontSize = 12.5.sp, lineHeight = 16.sp,
        fontWeight = FontWeight.SemiBold,
    )
    // The leading space separates the label from the swatch or symbol.
    Text(" $label", color = Neutral700, fontSize = 12.5.sp, lineHeight = 16.sp)
}

/** Строка журнала: имя, место, заметка, ячейки и итог. */
private class JournalRow(val name: String, val place: Place, val note: String?, val cells: List<Shown>, val total: String)

/** Показываемая ячейка и необязательная подпись под ней. */
private class Shown(val cell: Cell, val sub: String? = null)

/** Legend row content for the attendance register sheet. */
internal object ComposableSingletonsRegisterSheet {
  /**
   * A FlowRowScope lambda holding six Legend calls: Attended, Missed, MissedExcused, Restored,
   * Pending and Future. There is no Restoring entry, and its labels are worded differently from
   * the inline legend in RegisterSheet.
   */
  internal val legend: @Composable() FlowRowScope.() -> Unit = { // RegisterSheet.kt:433
    Legend(
      cell = Cell.Attended,
      label = "был"
    ) // Legend:433
    Legend(
      cell = Cell.Missed,
      label = "не был"
    ) // Legend:434
    Legend(
      cell = Cell.MissedExcused,
      label = "не был, предупредили или справка"
    ) // Legend:435
    Legend(
      cell = Cell.Restored,
      label = "пропуск восстановлен — под ним день"
    ) // Legend:436
    Legend(
      cell = Cell.Pending,
      label = "не отмечено"
    ) // Legend:437
    Legend(
      cell = Cell.Future,
      label = "впереди"
    ) // Legend:438
  }
}
