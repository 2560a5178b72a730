/*
 * Drives the admin sauna section from one SaunaViewModel, whose state flow supplies the calendar,
 * the requests, the search results, the open form and any messages. SaunaScreen picks one of three
 * tabs (a day view of rooms, the request queue and a searchable history). Whenever state.form is
 * set, it shows SaunaFormScreen instead. Dialogs for cancelling, deciding, requesting prepayment
 * and purging open when local nullable holders get a value, and each one calls back into the view
 * model. Plain helpers turn ISO date strings into month grids, weekday numbers, time intervals and
 * the list of days a repeating booking would cover.
 */
package ru.pelvovan.app.ui.admin.sections

import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.isoDayNumber
import kotlinx.datetime.plus
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.core.design.plural
import ru.pelvovan.app.core.design.shiftDays
import ru.pelvovan.app.data.remote.SaunaBooking
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.PoolScreenPadding
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.runtime.Composable
import ru.pelvovan.app.core.design.RowStatus
import ru.pelvovan.app.core.design.Tag
import ru.pelvovan.app.core.design.formatPhone
import ru.pelvovan.app.core.design.Neutral600
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.openUrl
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.Cyan100
import ru.pelvovan.app.core.design.Cyan700
import ru.pelvovan.app.core.design.Magenta700
import ru.pelvovan.app.core.design.monthTitle
import ru.pelvovan.app.core.design.Neutral200
import ru.pelvovan.app.core.design.today
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import kotlin.math.roundToInt
import kotlin.math.roundToLong
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.money
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.text.input.KeyboardType
import ru.pelvovan.app.core.design.DateField
import ru.pelvovan.app.core.design.PhoneField
import ru.pelvovan.app.core.design.PoolBackHandler
import ru.pelvovan.app.core.design.PoolToastHost
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.SectionKicker
import androidx.compose.material3.TimePicker
import ru.pelvovan.app.core.design.asText
import ru.pelvovan.app.core.design.rememberTimeChoice
import ru.pelvovan.app.data.remote.SaunaRoomRef
import ru.pelvovan.app.ui.admin.poolTimePickerColors
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import ru.pelvovan.app.LocalPool
import ru.pelvovan.app.core.design.EmptyState
import ru.pelvovan.app.core.design.poolBlock
import kotlin.Triple
import ru.pelvovan.app.core.design.ErrorState
import ru.pelvovan.app.core.design.PoolSegment

// Дни недели (1..7) — порядок и короткие русские названия для UI.
private val WEEK_SHORT = listOf("", "пн", "вт", "ср", "чт", "пт", "сб", "вс")

// Сетка месяца целыми неделями (пн..вс) для заданного «yyyy-MM».
// Ячейки соседних месяцев в первой и последней неделе включены.
internal fun monthGrid(month: String): List<String> {
    // Parsing "yyyy-MM" plus "-01" gives the first of the month, and a malformed month string
    // makes LocalDate.parse throw. The grid runs from the Monday on or before the 1st to the
    // Sunday on or after the last day, so its size is always a multiple of 7, between 28 and 42
    // cells.
    val first = LocalDate.parse("$month-01")
    // Отступ до понедельника (ISO: пн=1..вс=7).
    val startOffset = first.dayOfWeek.isoDayNumber - 1
    // Example: if the 1st is a Wednesday (ISO 3), startOffset is 2, so the grid starts two days
    // earlier, on a Monday.
    val gridStart = first.plus(-startOffset, DateTimeUnit.DAY)
    // The last day is one month after the 1st, minus one day, which handles 28-, 29-, 30- and
    // 31-day months without a table.
    val last = first.plus(1, DateTimeUnit.MONTH).plus(-1, DateTimeUnit.DAY)
    // Days left to Sunday. A month ending on a Friday (ISO 5) gets 2 more cells, and one ending on
    // a Sunday gets none.
    val endOffset = 7 - last.dayOfWeek.isoDayNumber
    val gridEnd = last.plus(endOffset, DateTimeUnit.DAY)
    val out = ArrayList<String>()
    var d = gridStart
    // The loop compares LocalDate values, not strings, and adds one ISO "yyyy-MM-dd" string per
    // day, inclusive of both ends.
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
    // A missing or non-numeric part becomes 0, so "9" reads as 09:00 and an empty string as 00:00.
    val parts = from.split(":").map { it.toIntOrNull() ?: 0 }
    val h = parts.getOrElse(0) { 0 }
    val m = parts.getOrElse(1) { 0 }
    // The end is taken modulo one day (1440 minutes). Example: from "22:30" for 3 hours gives 1350
    // + 180 = 1530 minutes, and 1530 % 1440 = 90, so the result is "22:30–01:30". The start is
    // printed from the parsed values as given.
    val total = (h * 60 + m + hours * 60) % 1440
    val eh = total / 60
    val em = total % 60
    return "${two(h)}:${two(m)}–${two(eh)}:${two(em)}"
}

// Заголовок дня: «Пн, » + отформатированная дата.
private fun dayTitle(day: String): String {
    // Looks up the short weekday name and capitalises it, so "пн" becomes "Пн".
    val wd = WEEK_SHORT[weekdayOf(day)].replaceFirstChar { it.uppercase() }
    return "$wd, ${formatDate(day)}"
}

// Разбивка взрослые/дети для строки брони; без неё — общее число человек.
private fun peopleText(b: SaunaBooking): String {
    // The adults/kids breakdown is used only when both counts are present. If either is null, the
    // total people count is shown instead.
    val a = b.adults
    val k = b.kids
    if (a != null && k != null) {
        // Zero counts are dropped. For example, 2 adults and 0 kids gives only the adults phrase,
        // and when both are zero the list is empty, so the text is empty.
        val parts = listOfNotNull(
            a.takeIf { it > 0 }?.let { plural(it, "взрослый", "взрослых", "взрослых") },
            k.takeIf { it > 0 }?.let { plural(it, "ребёнок", "ребёнка", "детей") },
        )
        return parts.joinToString(", ")
    }
    return "${b.people} чел."
}

// Дни серии брони от day до until по правилу every
// ("day", "2weeks", "month", иначе — каждую неделю по выбранным дням).
private fun planDays(f: SaunaForm): List<String> {
    // Returns nothing for a one-time booking, a missing end, or an end on or before the start. ISO
    // "yyyy-MM-dd" strings compare in date order, so plain string comparison works here.
    if (f.every.isEmpty() || f.until.isEmpty() || f.until <= f.day) return emptyList()
    val out = ArrayList<String>()
    // «Ежемесячно»: с шагом +1 мес, не более 14 месяцев; то же число месяца, что у day.
    if (f.every == "month") {
        // An unparsable start day yields no days.
        val start = runCatching { LocalDate.parse(f.day) }.getOrNull() ?: return emptyList()
        var n = 0
        // n runs from 0 to 13, so at most 14 monthly visits are produced, the start month
        // included.
        while (n < 14) {
            val d = runCatching { start.plus(n, DateTimeUnit.MONTH) }.getOrNull()
            // Конец месяца с меньшим числом вернёт другую дату — пропускаем.
            if (d != null && d.dayOfMonth == start.dayOfMonth) {
                val ds = d.toString()
                // The candidates grow month by month, so the first one past the end date ends the
                // loop.
                if (ds > f.until) break
                out.add(ds)
            }
            n++
        }
        return out
    }

    // По дням / каждую неделю / через неделю.
    val selected = if (f.weekdays.isEmpty()) setOf(weekdayOf(f.day)) else f.weekdays.toSet()
    // Example: a Wednesday start (ISO 3) shifts by 1 − 3 = −2 days, to that week's Monday.
    val week0 = shiftDays(f.day, 1 - weekdayOf(f.day)) // пн недели первого дня
    var d = f.day
    var safety = 0
    // The scan moves one day at a time up to the end date, capped at 400 iterations. For a longer
    // range, only days within the first 400 from the start are considered.
    while (d <= f.until && safety++ < 400) {
        // "day" keeps every day and ignores weekdays. Any other value, "week" included, keeps only
        // the selected weekdays.
        when (f.every) {
            "day" -> out.add(d)
            else -> if (weekdayOf(d) in selected) {
                // wi counts whole weeks since the first week's Monday. For "2weeks", only even
                // weeks are kept: with a Wednesday start and Wed+Fri selected, week 0 keeps both
                // days, week 1 is skipped and week 2 keeps both again.
                val wi = (LocalDate.parse(d).toEpochDays() - LocalDate.parse(week0).toEpochDays()) / 7
                if (f.every != "2weeks" || wi % 2 == 0L) out.add(d)
            }
        }
        d = shiftDays(d, 1)
    }
    return out
}

/** Строка бронирования — имя + кто+контакты + комментарий + статус. */
@Composable
internal fun BookingLines(b: SaunaBooking, showTime: Boolean = true) {
    // With showTime set, the first line starts with the time interval and is bold. Without it,
    // only the name is shown, in regular weight.
    Column(Modifier.padding(top = 6.dp)) {
        Text(
            "${if (showTime) "${saunaTime(b.timeFrom, b.hours)} · " else ""}${b.name}",
            color = Ink, fontSize = 14.sp, lineHeight = 19.sp,
            fontWeight = if (showTime) FontWeight.SemiBold else FontWeight.Normal,
        )
        // Joins people text, formatted phone and email with " · ", dropping phone and email when
        // they are null.
        val contacts = listOfNotNull(peopleText(b), b.phone?.let { formatPhone(it) }, b.email).joinToString(" · ")
        Text(
            contacts,
            color = Neutral700, fontSize = 13.sp, lineHeight = 17.sp,
            modifier = b.phone?.let { phone -> Modifier.clickable { openUrl("tel:+" + phone.filter(Char::isDigit)) } } ?: Modifier,
        )
        // A blank or null comment is not shown. A present one is shown in «» quotes.
        b.comment?.takeIf(String::isNotBlank)?.let {
            Text("«$it»", color = Neutral600, fontSize = 13.sp, lineHeight = 17.sp)
        }
        // costText returns null when there is nothing to show, and then no cost line appears.
        costText(b)?.let {
            Text(it, color = Ink, fontSize = 13.5.sp, lineHeight = 18.sp)
        }
        b.guestNote?.takeIf(String::isNotBlank)?.let {
            Text("Гостю в письме: $it", color = Neutral700, fontSize = 13.sp, lineHeight = 17.sp)
        }
        // Status "new" gets the critical tag and "prepay" the waiting tag. A booking in a series
        // also gets its seriesText, or "регулярно" when that is null.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            if (b.status == "new") Tag("ждёт звонка", RowStatus.Crit)
            if (b.status == "prepay") Tag("ждёт предоплату", RowStatus.Wait)
            if (b.seriesId != null) Tag(b.seriesText ?: "регулярно", RowStatus.Wait)
        }
    }
}


/* ── Календарь: грид недели×7 с бейджем броней в каждой дате ── */

@Composable
private fun CalendarBlock(state: SaunaState, model: SaunaViewModel) {
    // Bookings for every shown day come from the one calendar list, and each cell scans that list
    // to count its own day.
    val items = state.calendar?.items.orEmpty()
    val grid = monthGrid(state.month)
    Column(Modifier.padding(horizontal = PoolScreenPadding)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            PoolButton("‹", { model.shift(-1) }, variant = PoolButtonVariant.Secondary, compact = true)
            Text(
                monthTitle("${state.month}-01").replaceFirstChar { it.uppercase() },
                modifier = Modifier.weight(1f), color = Ink, fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center,
            )
            PoolButton("›", { model.shift(1) }, variant = PoolButtonVariant.Secondary, compact = true)
            Spacer(Modifier.width(6.dp))
            // "Сегодня" calls selectDay with today's date rather than moving the month directly.
            PoolButton("Сегодня", { model.selectDay(today()) }, variant = PoolButtonVariant.Ghost, compact = true)
        }
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.Top) {
            // drop(1) skips the blank entry at index 0, leaving the seven headers Monday to
            // Sunday.
            WEEK_SHORT.drop(1).forEach {
                Text(it, modifier = Modifier.weight(1f), color = Neutral600, fontSize = 12.sp,
                    textAlign = TextAlign.Center)
            }
        }
        // chunked(7) splits the grid into rows safely, because monthGrid always returns whole
        // weeks.
        grid.chunked(7).forEach { week ->
            Row(verticalAlignment = Alignment.Top) {
                week.forEach { iso ->
                    val count = items.count { it.day == iso }
                    // A day with any booking still in "new" or "prepay" shows its count in
                    // magenta, so days needing an answer stand out.
                    val hasPending = items.any { it.day == iso && (it.status == "new" || it.status == "prepay") }
                    // The "yyyy-MM" prefix of the cell date tells whether it belongs to the shown
                    // month or to a neighbouring one.
                    val inMonth = iso.take(7) == state.month
                    val selected = iso == state.day
                    Column(
                        Modifier
                            .weight(1f).height(52.dp).padding(1.dp)
                            .background(
                                when {
                                    // The selected day's highlight overrides month shading. Other
                                    // cells are tinted at 0.45 alpha in the month and 0.15 outside
                                    // it.
                                    selected -> Cyan100
                                    else -> Neutral200.copy(alpha = if (inMonth) 0.45f else 0.15f)
                                },
                                RoundedCornerShape(4.dp),
                            )
                            .then(
                                if (selected) Modifier.border(2.dp, Cyan700, RoundedCornerShape(4.dp))
                                else Modifier,
                            )
                            .clickable { model.selectDay(iso) }
                            .padding(4.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // Shows the day of month from the last two characters without a leading
                        // zero, so "05" shows as "5". Today's cell is bold and cyan.
                        Text(
                            iso.takeLast(2).trimStart('0'),
                            color = if (iso == today()) Cyan700 else if (inMonth) Ink else Neutral600,
                            fontSize = 13.sp, fontWeight = if (iso == today()) FontWeight.Bold else FontWeight.Normal,
                        )
                        if (count > 0) Text(
                            plural(count, "бронь", "брони", "броней"),
                            color = if (hasPending) Magenta700 else Cyan700,
                            fontSize = 9.5.sp, lineHeight = 11.sp,
                            maxLines = 1, overflow = TextOverflow.Clip,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Стоимость брони одной строкой: итого, предоплата и остаток на месте.
 * `null`, если у брони нет расчёта.
 */
private fun costText(b: SaunaBooking): String? {
    // An onSite amount alone is not enough; at least total or prepay must be present.
    val c = b.cost ?: return null
    if (c.total == null && c.prepay == null) return null
    // Each amount is rounded to a whole number before money(). The prepay part gets " — получена"
    // when paid, " (час брони)" while the booking is still "new", and nothing otherwise. Parts
    // that are null are left out of the " · " join.
    return listOfNotNull(
        c.total?.let { "Стоимость " + money(it.roundToLong()) },
        c.prepay?.let {
            "предоплата " + money(it.roundToLong()) +
                if (c.prepayPaid) " — получена" else if (b.status == "new") " (час брони)" else ""
        },
        c.onSite?.let { "на месте " + money(it.roundToLong()) }
    ).joinToString(" · ")
}

/** Окно решения по брони: подтвердить или отказать, с письмом гостю. */
@Composable
private fun DecisionDialog(
    booking: SaunaBooking,
    status: String,
    prepaid: Boolean,
    onDone: (String, String) -> Unit,
    onClose: () -> Unit,
) {
    // Both texts are remembered per booking id, so opening the dialog for another booking starts
    // them empty.
    var note by remember(booking.id) { mutableStateOf("") }
    var prepayNote by remember(booking.id) { mutableStateOf("") }
    val confirming = status == "confirmed"
    // The rounded prepayment is appended to the "prepayment received" email line when it is known.
    val prepaidSum = booking.cost?.prepay?.roundToLong()
    val prepaidSuffix = if (prepaidSum != null) " ($prepaidSum ₽)" else ""
    // Отдельный абзац для гостя имеет смысл только при подтверждении и если письмо уйдёт.
    val showPrepayField = confirming && booking.email != null
    // При отказе причина уходит гостю в письме; иначе это внутренняя заметка.
    val forGuest = !confirming && booking.email != null
    // The confirm/decline button passes the trimmed note first and the trimmed guest paragraph
    // second. The caller sends them to decide as the comment and as guest.
    PoolDialog(
        title = "Запрос на номер",
        onDismiss = onClose,
        actions = {
            PoolButton("Отмена", onClose, variant = PoolButtonVariant.Secondary)
            PoolButton(
                if (confirming) "Подтвердить" else "Отказ",
                { onDone(note.trim(), prepayNote.trim()) },
            )
        },
    ) {
        Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
            // Мини-сводка: что за заявка.
            Text(
                "${booking.roomTitle} · ${dayTitle(booking.day)}, " +
                    "${saunaTime(booking.timeFrom, booking.hours)} · ${booking.name}",
                fontSize = 13.5.sp, color = Neutral700,
            )
            Spacer(Modifier.height(8.dp))
            // The email description depends first on the prepaid flag and then on the target
            // status. Any status other than "confirmed" is described as a refusal.
            Text(
                // Честно говорим, уйдёт ли письмо и какое.
                if (booking.email != null) {
                    "Гостю на ${booking.email} уйдёт письмо: " + when {
                        prepaid -> "«Предоплата получена — бронь подтверждена»" + prepaidSuffix + "."
                        status == "confirmed" -> "«Бронь подтверждена» с адресом и телефоном."
                        else -> "«К сожалению, в это время номер недоступен» — с причиной и телефонами сауны."
                    }
                } else {
                    "Почту гость не оставил — письма не будет, сообщите ему по телефону."
                },
                fontSize = 13.5.sp, color = Ink, lineHeight = 18.sp,
            )
            if (showPrepayField) {
                Spacer(Modifier.height(10.dp))
                // The guest paragraph is cut to 1000 characters. The note field below is cut to
                // 500.
                PoolField(
                    label = "Гостю в письме, если нужно, — отдельным абзацем",
                    value = prepayNote, onValueChange = { prepayNote = it.take(1000) },
                    placeholder = if (prepaid) "Например: полотенца выдадим на месте" else "Например: предоплата 1 100 ₽ — переводом на номер …",
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = false,
                    minLines = 2,
                )
            }
            Spacer(Modifier.height(10.dp))
            PoolField(
                label = if (forGuest) "Причина — уйдёт гостю в письме" else "Заметка для себя, если нужна — гостю она не уходит",
                value = note, onValueChange = { note = it.take(500) },
                placeholder = if (forGuest) "Например: в этот день номер на профилактике" else null,
                modifier = Modifier.fillMaxWidth(),
                singleLine = false,
                minLines = 2,
            )
        }
    }
}

/** Запрос предоплаты: сумма (по умолчанию — из расчёта стоимости брони),
 *  причина и способ оплаты для письма гостю, отправка. */
@Composable
private fun PrepayDialog(
    booking: SaunaBooking,
    onDone: (Double, String, String?) -> Unit,
    onClose: () -> Unit,
) {
    // The amount field starts from the booking's calculated prepayment, rounded, or empty when
    // there is none. The reason starts from the booking's existing guestNote.
    val suggested = booking.cost?.prepay?.roundToLong()
    var amount by remember(booking.id) { mutableStateOf(suggested?.toString() ?: "") }
    var howToPay by remember(booking.id) { mutableStateOf("") }
    var reason by remember(booking.id) { mutableStateOf(booking.guestNote ?: "") }
    // Only a positive whole number counts as a sum. Empty text or "0" gives null, and that
    // disables "Запросить".
    val sum = amount.toLongOrNull()?.takeIf { it > 0 }
    val total = booking.cost?.total?.roundToLong()
    PoolDialog(
        title = "Запросить предоплату",
        onDismiss = onClose,
        actions = {
            PoolButton("Отмена", onClose, variant = PoolButtonVariant.Secondary)
            PoolButton(
                "Запросить", { onDone(sum!!.toDouble(), howToPay, reason) },
                enabled = sum != null,
            )
        },
    ) {
        Column {
            Text(
                "${booking.roomTitle} · ${dayTitle(booking.day)}, " +
                    "${saunaTime(booking.timeFrom, booking.hours)} · ${booking.name}",
                fontSize = 13.5.sp, color = Neutral700,
            )
            Spacer(Modifier.height(8.dp))
            if (total != null) {
                Text(
                    buildString {
                        append("Гость заплатит $total ₽")
                        // The calculated prepayment is mentioned only when it differs from the
                        // total, to avoid saying the same amount twice.
                        if (suggested != null && suggested != total) append(" · предоплата по расчёту — $suggested ₽")
                    },
                    fontSize = 13.sp, color = Neutral700, lineHeight = 18.sp,
                )
                Spacer(Modifier.height(10.dp))
            }
            PoolField(
                label = "Сумма предоплаты, ₽",
                value = amount, onValueChange = { amount = it.filter(Char::isDigit).take(6) },
                placeholder = null,
            )
            // Остаток, который гость внесёт на месте.
            if (total != null && sum != null && sum < total) {
                Spacer(Modifier.height(4.dp))
                // Example: a total of 3000 and a sum of 1000 show "Остаток на месте — 2000 ₽". A
                // sum at or above the total shows no remainder line.
                Text("Остаток на месте — ${total - sum} ₽", fontSize = 13.sp, color = Neutral700)
            }
            Spacer(Modifier.height(10.dp))
            PoolField(
                label = "Причина предоплаты — уйдёт гостю в письме",
                value = reason, onValueChange = { reason = it.take(300) },
                placeholder = "Например: бронь подтверждена, по регламенту внесём предоплату",
            )
            Spacer(Modifier.height(10.dp))
            PoolField(
                label = "Как платить — отдельным абзацем, уйдёт гостю в письме",
                value = howToPay, onValueChange = { howToPay = it.take(1000) },
                placeholder = "Например: перевод по номеру телефона",
            )
        }
    }
}

// Свяжитесь с гостем — причина, по которой письма не будет («why»), контакт гостя (по нажатию —
// звонок) и текст для передачи гостю с кнопкой копирования.
@Composable
private fun ContactDialog(contact: SaunaContact, onCopied: () -> Unit, onClose: () -> Unit) {
    val clipboard = LocalClipboardManager.current
    // Maps contact.why to a prefix explaining why no email was sent. Any other value gives no
    // prefix.
    val header = when (contact.why) {
        "no_email" -> "Почту гость не оставил — письма не будет. "
        "off" -> "Почта бассейна не настроена — письмо не ушло. "
        "failed" -> "Письмо не ушло. "
        else -> ""
    }
    PoolDialog(
        title = "Свяжитесь с гостем",
        onDismiss = onClose,
        actions = {
            PoolButton("Скопировать текст", onClick = {
                clipboard.setText(AnnotatedString(contact.text))
                onCopied()
            }, variant = PoolButtonVariant.Secondary)
            PoolButton("Готово", onClick = onClose)
        },
    ) {
        Column(modifier = Modifier.verticalScroll(rememberScrollState()), horizontalAlignment = Alignment.Start) {
            Text(
                "${header}Позвоните или напишите гостю и передайте, как внести предоплату:",
                fontSize = 13.5.sp, lineHeight = 18.sp, color = Ink,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                // Номер показываем отформатированным, а звонок строим из одних его цифр.
                "${contact.booking.name}${contact.booking.phone?.let { " · " + formatPhone(it) } ?: ""}",
                fontSize = 17.sp, fontWeight = FontWeight.SemiBold, color = Cyan700,
                modifier = contact.booking.phone?.let { p ->
                    Modifier.clickable { openUrl("tel:+${p.filter { it.isDigit() }}") }
                } ?: Modifier,
            )
            Spacer(Modifier.height(8.dp))
            // The text to pass on sits in a shaded box so it reads as the exact words to send.
            Text(
                contact.text,
                fontSize = 13.5.sp, lineHeight = 18.sp, color = Ink,
                modifier = Modifier.fillMaxWidth().background(Neutral200.copy(alpha = 0.45f), RoundedCornerShape(8.dp)).padding(10.dp),
            )
        }
    }
}

// Short weekday labels; index 0 is blank so weekday numbers 1..7 index the list directly.

// Admin form for booking a sauna room, once or on a repeating schedule.
@Composable
private fun SaunaFormScreen(
    model: SaunaViewModel,
    state: SaunaState,
) {
    // Draws nothing without an open form. The room buttons list only active rooms, so archived
    // rooms can't be booked here.
    val form = state.form ?: return
    val calendar = state.calendar
    val rooms = calendar?.rooms.orEmpty()
    val roomRefs = rooms.filter { it.active }
    PoolBackHandler(onBack = model::closeForm)
    // When booking finds some days taken, the view model sets busyAsk. Confirming calls book again
    // with skipBusy = true, so only the free days, counted in ask.details.free, are booked.
    state.busyAsk?.let { ask ->
        PoolDialog(
            title = "Часть дней занята",
            onDismiss = model::dismissBusy,
            actions = {
                PoolButton(
                    text = "Отмена",
                    variant = PoolButtonVariant.Secondary,
                    onClick = model::dismissBusy,
                )
                PoolButton(
                    text = "Занять остальные (${ask.details.free})",
                    onClick = { model.book(skipBusy = true) },
                )
            },
        ) {
            Text(
                "${ask.message}. Занятые дни пропустим.",
                color = Ink,
                fontSize = 14.sp,
                lineHeight = 19.sp,
            )
        }
    }
    // The Box lets the toast host overlay the scrolling form.
    Box(Modifier.fillMaxSize()) {
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = PoolScreenPadding),
        ) {
            ScreenHeader(
                title = if (form.again) "Повторить бронь" else "Занять время",
                onBack = model::closeForm,
            )
            Text(
                if (form.again) "Гость, номер и часы — как в прошлой брони. Выберите день и проверьте время."
                else "Договорились по телефону, гость пришёл сам или номер на уборке — на сайте это время станет занятым.",
                color = Neutral700,
                fontSize = 13.5.sp,
                lineHeight = 18.sp,
            )
            SectionKicker("Номер")
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                roomRefs.forEach { ref ->
                    PoolButton(
                        text = ref.title,
                        variant = if (form.roomId == ref.id) PoolButtonVariant.Primary else PoolButtonVariant.Secondary,
                        compact = true,
                        onClick = {
                            model.editForm { it.copy(roomId = ref.id) }
                        },
                    )
                }
            }
            Spacer(Modifier.height(12.dp))
            // The label reads "Начиная с" once a repeat mode is chosen, because the day then
            // starts a series.
            DateField(
                value = form.day,
                onChange = { v -> model.editForm { it.copy(day = v) } },
                label = if (form.every.isEmpty()) "День" else "Начиная с",
            )
            Spacer(Modifier.height(12.dp))
            var pickTime by remember { mutableStateOf(false) }
            // The field is read-only with a no-op change handler. The start time changes only
            // through SaunaTimeDialog.
            PoolField(
                value = form.timeFrom,
                onValueChange = {},
                label = "С какого времени",
                modifier = Modifier.fillMaxWidth(),
                trailing = {
                    PoolButton(
                        text = "Изменить",
                        variant = PoolButtonVariant.Secondary,
                        compact = true,
                        onClick = { pickTime = true },
                    )
                },
                readOnly = true,
            )
            // Picking a time writes it into the form and closes the dialog. Cancelling only closes
            // it.
            if (pickTime) {
                SaunaTimeDialog(
                    initial = form.timeFrom,
                    onPick = { t ->
                        model.editForm { it.copy(timeFrom = t) }
                        pickTime = false
                    },
                    onClose = { pickTime = false },
                )
            }
            SectionKicker("На сколько часов")
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                (1..8).forEach { hours ->
                    PoolButton(
                        text = "$hours ч",
                        variant = if (form.hours == hours) PoolButtonVariant.Primary else PoolButtonVariant.Secondary,
                        compact = true,
                        onClick = { model.editForm { it.copy(hours = hours) } },
                    )
                }
            }
            Spacer(Modifier.height(12.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Adult and kid counts are kept as digit-only strings of at most two characters,
                // so 0–99 or empty.
                PoolField(
                    value = form.adults,
                    onValueChange = {
                        v ->
                        model.editForm { it.copy(adults = v.filter(Char::isDigit).take(2)) }
                    },
                    label = "Взрослых",
                    keyboardType = KeyboardType.Number,
                    modifier = Modifier.weight(1f),
                )
                PoolField(
                    value = form.kids,
                    onValueChange = {
                        v ->
                        model.editForm { it.copy(kids = v.filter(Char::isDigit).take(2)) }
                    },
                    label = "Детей",
                    keyboardType = KeyboardType.Number,
                    modifier = Modifier.weight(1f),
                )
            }
            Spacer(Modifier.height(12.dp))
            PoolField(
                value = form.name,
                onValueChange = {
                    v ->
                    model.editForm { it.copy(name = v.take(80)) }
                },
                label = "На кого бронь или что занимает время",
                placeholder = "Например: Иванов или Уборка",
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(12.dp))
            PhoneField(
                value = form.phone,
                onValueChange = {
                    v ->
                    model.editForm { s -> s.copy(phone = v) }
                },
                modifier = Modifier.fillMaxWidth(),
                label = "Телефон, если есть",
            )
            Spacer(Modifier.height(12.dp))
            PoolField(
                value = form.email,
                onValueChange = {
                    v ->
                    model.editForm { it.copy(email = v.replace(Regex("\\s+"), "").lowercase().take(120)) }
                },
                label = "Почта, если есть",
                placeholder = "name@mail.ru",
                modifier = Modifier.fillMaxWidth(),
                keyboardType = KeyboardType.Email,
            )
            Spacer(Modifier.height(12.dp))
            PoolField(
                value = form.comment,
                onValueChange = {
                    v ->
                    model.editForm { it.copy(comment = v.take(500)) }
                },
                label = "Комментарий для себя — гостю и на сайт не уходит",
                placeholder = "Например: предоплата 1000 ₽",
                modifier = Modifier.fillMaxWidth(),
                singleLine = false,
                minLines = 2,
            )
            SectionKicker("Повторять")
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // The empty string means a one-time booking. These buttons write every directly,
                // so until and weekdays keep whatever values they already had.
                listOf(
                    "" to "Один раз",
                    "week" to "Каждую неделю",
                    "2weeks" to "Через неделю",
                    "day" to "Каждый день",
                    "month" to "Каждый месяц",
                ).forEach { (v, text) ->
                    PoolButton(
                        text = text,
                        variant = if (form.every == v) PoolButtonVariant.Primary else PoolButtonVariant.Secondary,
                        compact = true,
                        onClick = { model.editForm { it.copy(every = v) } },
                    )
                }
            }
            // Weekday choice appears only for the weekly modes, because planDays ignores weekdays
            // for "day" and "month".
            if (form.every == "week" || form.every == "2weeks") {
                Spacer(Modifier.height(10.dp))
                Text(
                    "По каким дням недели",
                    color = Neutral700,
                    fontSize = 13.sp,
                )
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    (1..7).forEach { weekday ->
                        val active = weekday in form.weekdays
                        // Tapping an active day removes it. Tapping an inactive one adds it and
                        // stores the set sorted, so the chosen days stay in Monday-to-Sunday
                        // order.
                        PoolButton(
                            text = WEEK_SHORT[weekday],
                            variant = if (active) PoolButtonVariant.Primary else PoolButtonVariant.Secondary,
                            compact = true,
                            onClick = {
                                model.editForm { f ->
                                    f.copy(
                                        weekdays = if (active) f.weekdays - weekday else (f.weekdays + weekday).toSortedSet()
                                    )
                                }
                            },
                        )
                    }
                }
            }
            if (form.every.isNotEmpty()) {
                Spacer(Modifier.height(12.dp))
                DateField(
                    value = form.until,
                    onChange = { v -> model.editForm { it.copy(until = v) } },
                    label = "По какое число",
                )
                // The plan is recomputed on every recomposition from the current form, so the
                // summary follows each edit.
                val days = planDays(form)
                // More than 120 visits are shown in magenta with a request to shorten the range.
                // The booking button's enabled state does not check this count.
                val summary = if (days.isEmpty())
                    "Посещений не выходит — проверьте дни недели и срок"
                else
                    "Посещений: ${days.size} — с ${formatDate(days.first())} по ${formatDate(days.last())}" +
                        if (days.size > 120) ". Одной регулярной бронью — не больше 120, сократите срок" else ""
                Text(
                    summary,
                    modifier = Modifier.padding(top = 6.dp),
                    color = if (days.isEmpty() || days.size > 120) Magenta700
                    else Neutral700,
                    fontSize = 13.sp,
                    lineHeight = 17.sp,
                )
            }
            Spacer(Modifier.height(18.dp))
            PoolButton(
                text = if (form.every.isEmpty()) "Занять" else "Занять регулярно",
                onClick = { model.book() },
                enabled = !state.saving && form.roomId.isNotEmpty() && form.day.isNotEmpty(),
                fullWidth = true,
            )
            Spacer(Modifier.height(28.dp))
        }
        // Form errors show as a toast, cleared through clearMessage.
        PoolToastHost(state.error, model::clearMessage)
    }
}

// This file holds part of the sauna screen's top-level declarations: the time picker
// dialog and the small state and form helpers used by the sauna screens and dialogs.
// It uses this member, declared in other parts:
// private fun weekdayOf(day: String): Int

private fun setFormRoom(
    model: SaunaViewModel,
    ref: SaunaRoomRef,
) = model.editForm { it.copy(roomId = ref.id) }

// Picking a repeat mode fills in a default end date (90 days on) and, for weekly modes,
// the booking's own weekday when none are chosen yet.
private fun setFormRepeat(
    model: SaunaViewModel,
    repeat: String,
) = model.editForm { form ->
    var until = form.until
    // An end date already set is kept. An empty one becomes 90 days after the start for any repeat
    // mode, and stays empty for one-time bookings.
    if (until.isEmpty()) {
        until =
            if (repeat.isNotEmpty()) {
                shiftDays(form.day, 90)
            } else {
                ""
            }
    }
    form.copy(
        every = repeat,
        until = until,
        weekdays =
            if (form.weekdays.isEmpty() && (repeat == "week" || repeat == "2weeks")) {
                // Weekly modes with no weekdays yet get the start day's weekday, matching what
                // planDays would assume anyway.
                setOf(weekdayOf(form.day))
            } else {
                form.weekdays
            },
    )
}

/**
 * Here checked is the day's current state: true removes index from the set and false adds it.
 * Unlike the form's own toggle, the result is not re-sorted.
 */
private fun editWeekday(
    model: SaunaViewModel,
    checked: Boolean,
    index: Int,
) = model.editForm { form ->
    val updated =
        if (checked) {
            form.weekdays - index
        } else {
            form.weekdays + index
        }
    form.copy(weekdays = updated)
}

@Composable
private fun SaunaTimeDialog(
    initial: String,
    onPick: (String) -> Unit,
    onClose: () -> Unit,
) {
    // The state from rememberTimeChoice drives the TimePicker below. "Выбрать" passes its asText()
    // to onPick, while cancelling or dismissing only calls onClose.
    val time = rememberTimeChoice(initial, "18:00")
    PoolDialog(
        title = "С какого времени",
        onDismiss = onClose,
        actions = {
            PoolButton("Отмена", onClose, PoolButtonVariant.Secondary)
            PoolButton("Выбрать", { onPick(time.asText()) })
        },
    ) {
        // The picker sits in a scrolling column, so it stays reachable when the dialog is shorter
        // than the clock face.
        Column(
            Modifier.verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            TimePicker(state = time, colors = poolTimePickerColors())
        }
    }
}

/**
 * Top-level sauna admin screen with a back action. Everything it shows comes from the view model
 * state, plus a few local dialog flags.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SaunaScreen(onBack: () -> Unit) {
    val pool = LocalPool.current
    // The factory builds the view model from the API of the current LocalPool. viewModel() keeps
    // the instance per owner, so it is built once and not on every recomposition.
    val vm: SaunaViewModel = viewModel(factory = viewModelFactory { initializer { SaunaViewModel(pool.api) } })
    // State is collected with lifecycle awareness, so collection pauses while the screen is not
    // visible.
    val state by vm.state.collectAsStateWithLifecycle()
    // tab 0 is the calendar, 1 the requests and 2 the history. Both tab and opened survive
    // recreation, so the automatic jump happens only once.
    var tab by rememberSaveable { mutableStateOf(0) }
    var opened by rememberSaveable { mutableStateOf(false) }

    // On the first loaded calendar, jump to the requests tab if something waits for an answer.
    LaunchedEffect(state.calendar != null) {
        if (!opened && state.calendar != null) {
            opened = true
            if (state.requests.any { it.status == "new" || it.status == "prepay" }) tab = 1
        }
    }

    // Each holder opens its dialog while non-null or true, and clearing it closes the dialog.
    var cancel by remember { mutableStateOf<SaunaBooking?>(null) }
    var seriesCancel by remember { mutableStateOf<SaunaBooking?>(null) }
    var decision by remember { mutableStateOf<Triple<SaunaBooking, String, Boolean>?>(null) }
    var prepay by remember { mutableStateOf<SaunaBooking?>(null) }
    var purge by remember { mutableStateOf(false) }

    // The form replaces the whole screen and returns before this screen's back handler is
    // registered, so back is handled by the form's own PoolBackHandler.
    if (state.form != null) {
        SaunaFormScreen(vm, state)
        return
    }
    PoolBackHandler { onBack() }

    cancel?.let { booking ->
        var reason by remember(booking.id) { mutableStateOf("") }
        // An email is promised only for bookings today or later that have an address. ISO date
        // strings compare in calendar order.
        val canMail = booking.email != null && booking.day >= today()
        PoolDialog(
            "Снять бронь?",
            { cancel = null },
            {
                // The reason is passed even when its field was not shown, in which case it is
                // still the empty string.
                PoolButton("Снять бронь", {
                    vm.cancel(booking, reason)
                    cancel = null
                }, PoolButtonVariant.Secondary, destructive = true)
            },
        ) {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                Text(
                    "«${booking.name}» — ${booking.roomTitle}, ${dayTitle(booking.day)}, " +
                        "${saunaTime(booking.timeFrom, booking.hours)}. Время на сайте освободится." +
                        (if (booking.seriesId != null) " Остальные посещения регулярной брони останутся." else ""),
                    color = Ink, fontSize = 14.sp, lineHeight = 19.sp,
                )
                // The email paragraph and reason field appear only for confirmed bookings.
                // Cancelling a booking in any other status shows just the summary.
                if (booking.status == "confirmed") {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        if (canMail) {
                            "Гостю на ${booking.email} уйдёт письмо «Бронь сауны отменена» с причиной и телефонами сауны." +
                                (if (booking.cost?.prepayPaid == true) " В письме — что по внесённой предоплате надо связаться с вами." else "")
                        } else {
                            "Почты у гостя нет — сообщите ему по телефону."
                        },
                        color = Ink, fontSize = 13.5.sp, lineHeight = 18.sp,
                    )
                    if (canMail) {
                        Spacer(Modifier.height(8.dp))
                        PoolField(
                            reason, { reason = it.take(500) },
                            "Причина — уйдёт гостю в письме",
                            "Например: сауна закрыта на ремонт",
                            Modifier.fillMaxWidth(), singleLine = false, minLines = 2,
                        )
                    }
                }
            }
        }
    }

    seriesCancel?.let { booking ->
        PoolDialog(
            "Отменить регулярную бронь?",
            { seriesCancel = null },
            {
                PoolButton("Отменить регулярную", {
                    // Falls back to the booking's own id when it carries no seriesId.
                    vm.cancelSeries(booking.seriesId ?: booking.id)
                    seriesCancel = null
                }, PoolButtonVariant.Secondary, destructive = true)
            },
        ) {
            Text(
                "«${booking.name}» — ${booking.roomTitle}, ${booking.seriesText ?: "регулярно"}. " +
                    "Все будущие посещения станут отказом, время на сайте освободится. Прошедшие останутся как были.",
                color = Ink, fontSize = 14.sp, lineHeight = 19.sp,
            )
        }
    }

    if (purge) {
        PoolDialog(
            "Удалить навсегда?",
            { purge = false },
            {
                PoolButton("Удалить", {
                    // The view model does the deletion, and the dialog closes right away without
                    // waiting for the result.
                    vm.purge()
                    purge = false
                }, PoolButtonVariant.Secondary, destructive = true)
            },
        ) {
            Text(
                "Отклонённые заявки и прошедшие брони будут удалены без возможности восстановления.",
                color = Ink, fontSize = 14.sp, lineHeight = 19.sp,
            )
        }
    }

    // The Triple holds the booking, the target status and whether the prepayment was received.
    // The prepaid flag is set at the button.
    decision?.let { (booking, status, prepaid) ->
        DecisionDialog(booking, status, prepaid, { comment, note ->
            vm.decide(booking, status, comment, guest = note)
            // Closing the dialog right after decide means a second tap can't send the same
            // decision twice from this dialog.
            decision = null
        }, { decision = null })
    }

    prepay?.let { booking ->
        PrepayDialog(booking, { amount, comment, note ->
            vm.decide(booking, "prepay", comment, amount, guest = note)
            prepay = null
        }, { prepay = null })
    }

    // This dialog is driven by view model state rather than a local holder, so closeContact is
    // what dismisses it.
    state.contact?.let { contact ->
        ContactDialog(contact, { vm.say("Текст скопирован") }, vm::closeContact)
    }

    Box(Modifier.fillMaxSize()) {
        // Header, tabs and content share one LazyColumn, so the whole screen scrolls together.
        LazyColumn(Modifier.fillMaxWidth()) {
            item {
                Column(Modifier.padding(horizontal = PoolScreenPadding)) {
                    PoolButton("Назад", onBack, PoolButtonVariant.Ghost, compact = true)
                    SectionKicker("Сауна")
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The requests tab label shows how many requests are still "new".
                        val fresh = state.requests.count { it.status == "new" }
                        listOf("Календарь", if (fresh > 0) "Заявки ($fresh)" else "Заявки", "История")
                            .forEachIndexed { index, title ->
                                PoolButton(
                                    title, { tab = index },
                                    if (tab == index) PoolButtonVariant.Secondary else PoolButtonVariant.Ghost,
                                    compact = true,
                                )
                            }
                    }
                }
            }
            // The loading text appears only before the first calendar arrives. Later reloads keep
            // the old content on screen.
            if (state.loading && state.calendar == null) {
                item {
                    Text(
                        "Загружаю…", Modifier.padding(horizontal = PoolScreenPadding),
                        color = Neutral600, fontSize = 13.sp,
                    )
                }
            } else if (state.calendar == null) {
                item {
                    Column(Modifier.padding(horizontal = PoolScreenPadding)) {
                        EmptyState("Не удалось загрузить", state.error ?: "Попробуйте ещё раз.")
                        PoolButton("Повторить", { vm.load() }, PoolButtonVariant.Secondary)
                    }
                }
            } else if (tab == 0) {
                item {
                    FlowRow(
                        Modifier.padding(horizontal = PoolScreenPadding),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // The arrows step the selected day by one, crossing month boundaries
                        // through shiftDays.
                        PoolButton("‹", { vm.selectDay(shiftDays(state.day, -1)) }, PoolButtonVariant.Ghost, compact = true)
                        Text(dayTitle(state.day), color = Ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                        PoolButton("›", { vm.selectDay(shiftDays(state.day, 1)) }, PoolButtonVariant.Ghost, compact = true)
                    }
                }
                item {
                    FlowRow(
                        Modifier.padding(horizontal = PoolScreenPadding),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // A room button opens the form and then writes that room's id into it, in
                        // that order. "Новый зал" opens the form without a preset room.
                        state.calendar?.rooms?.forEach { room ->
                            PoolButton(room.title, { vm.openForm(); vm.editForm { it.copy(roomId = room.id) } }, PoolButtonVariant.Ghost, compact = true)
                        }
                        PoolButton("Новый зал", { vm.openForm() }, PoolButtonVariant.Ghost, compact = true)
                    }
                }
                val calendar = state.calendar!!
                // Archived rooms are shown only on days when they still have bookings.
                val rooms = calendar.rooms.filter { room ->
                    room.active || calendar.items.any { it.roomId == room.id && it.day == state.day }
                }
                for (room in rooms) {
                    // Bookings are filtered per room and selected day from the one calendar list.
                    val bookings = calendar.items.filter { it.roomId == room.id && it.day == state.day }
                    // Keys are built from room ids, so each room keeps its item when the set of
                    // shown rooms changes.
                    item(key = "room-${room.id}") {
                        Column(Modifier.fillMaxWidth().poolBlock()) {
                            Text(room.title, color = Ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                            if (bookings.isEmpty()) {
                                Text("Свободен весь день", color = Neutral600, fontSize = 13.sp)
                            }
                            for (booking in bookings) {
                                BookingLines(booking)
                                FlowRow(
                                    Modifier.padding(top = 4.dp, bottom = 6.dp),
                                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                                ) {
                                    PoolButton("Снять бронь", { cancel = booking }, PoolButtonVariant.Secondary, compact = true)
                                    // Cancelling the whole series is offered only from a visit
                                    // dated today or later.
                                    if (booking.seriesId != null && booking.day >= today()) {
                                        PoolButton(
                                            "Снять всю регулярную", { seriesCancel = booking },
                                            PoolButtonVariant.Ghost, destructive = true, compact = true,
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (tab == 2) {
                item {
                    PoolField(
                        state.find, { vm.find(it) }, "Поиск", "Телефон или имя",
                        Modifier.fillMaxWidth().padding(horizontal = PoolScreenPadding),
                    )
                }
                // When saunaQuery yields a query for the search text, search results from
                // state.all are listed. Otherwise the requests list is the source.
                val query = saunaQuery(state.find)
                val source = if (query != null) state.all else state.requests
                // With no source yet, "Ищу…" is shown while a search runs and a prompt otherwise.
                if (source == null) {
                    if (state.finding) {
                        item {
                            Text(
                                "Ищу…", Modifier.padding(horizontal = PoolScreenPadding),
                                color = Neutral600, fontSize = 13.sp,
                            )
                        }
                    } else {
                        item {
                            Text(
                                "Введите номер или имя гостя.", Modifier.padding(horizontal = PoolScreenPadding),
                                color = Neutral600, fontSize = 13.sp,
                            )
                        }
                    }
                } else {
                    val history = saunaHistory(source, query, today())
                    if (history.isEmpty()) {
                        item {
                            if (query != null) {
                                EmptyState("Ничего не найдено", "Проверьте номер или имя.")
                            } else {
                                EmptyState(
                                    "Истории пока нет",
                                    "Здесь будут брони и заявки за последние два месяца.",
                                )
                            }
                        }
                    }
                    // Only searches report overflow. For example, 73 matches show a note with 73
                    // and list the first 50.
                    if (query != null && history.size > 50) {
                        item {
                            Text(
                                "Найдено: ${history.size} — показаны первые 50, уточните запрос",
                                Modifier.padding(horizontal = PoolScreenPadding),
                                color = Neutral700, fontSize = 13.sp,
                            )
                        }
                    }
                    // The "h-" prefix keeps history keys apart from the other keyed items in the
                    // list.
                    items(history.take(50), key = { "h-${it.id}" }) { booking ->
                        Column(Modifier.fillMaxWidth().poolBlock()) {
                            BookingLines(booking)
                            PoolButton("Контакты", { vm.showContact(booking) }, PoolButtonVariant.Ghost, compact = true)
                        }
                    }
                }
            } else {
                // Requests tab: new requests first, then those awaiting prepayment, then active
                // series, then the purge block.
                val fresh = state.requests.filter { it.status == "new" }
                item { SectionKicker("Новые заявки") }
                if (fresh.isEmpty()) {
                    item {
                        Text(
                            "Новых заявок нет", Modifier.padding(horizontal = PoolScreenPadding),
                            color = Neutral600, fontSize = 13.sp,
                        )
                    }
                }
                // New requests are confirmed with prepaid = false, sent a prepayment request, or
                // declined.
                items(fresh, key = { it.id }) { booking ->
                    Column(Modifier.fillMaxWidth().poolBlock()) {
                        BookingLines(booking)
                        FlowRow(
                            Modifier.padding(top = 4.dp, bottom = 6.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // A new request is decided without a received prepayment.
                            PoolButton(
                                "Подтвердить", { decision = Triple(booking, "confirmed", false) },
                                PoolButtonVariant.Secondary, compact = true,
                            )
                            PoolButton("Предоплата", { prepay = booking }, PoolButtonVariant.Ghost, compact = true)
                            PoolButton(
                                "Отклонить", { decision = Triple(booking, "declined", false) },
                                PoolButtonVariant.Ghost, destructive = true, compact = true,
                            )
                        }
                    }
                }
                val prepays = state.requests.filter { it.status == "prepay" }
                if (prepays.isNotEmpty()) {
                    item { SectionKicker("Ждут предоплату") }
                    // The "pp-" prefix keeps these keys apart from the bare ids used for new
                    // requests in the same list.
                    items(prepays, key = { "pp-${it.id}" }) { booking ->
                        Column(Modifier.fillMaxWidth().poolBlock()) {
                            BookingLines(booking)
                            FlowRow(
                                Modifier.padding(top = 4.dp, bottom = 6.dp),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                            ) {
                                // "Оплачено" confirms with prepaid = true, so the dialog describes
                                // the "prepayment received" email.
                                PoolButton(
                                    "Оплачено", { decision = Triple(booking, "confirmed", true) },
                                    PoolButtonVariant.Secondary, compact = true,
                                )
                                PoolButton("Контакты", { vm.showContact(booking) }, PoolButtonVariant.Ghost, compact = true)
                            }
                        }
                    }
                }
                // Regular bookings that still have an upcoming, not declined visit.
                val series = state.requests
                    .filter { it.seriesId != null }
                    .groupBy { it.seriesId!! }
                    .map { (id, visits) -> SaunaSeriesGroup(id, visits.sortedBy { it.day }) }
                    .filter { group -> group.visits.any { it.day >= today() && it.status != "declined" } }
                // Visits are sorted by day, so first() is the earliest visit and is shown as the
                // series' summary even if it is in the past.
                item { SectionKicker("Регулярные брони") }
                if (series.isEmpty()) {
                    item {
                        Text(
                            "Регулярных броней нет", Modifier.padding(horizontal = PoolScreenPadding),
                            color = Neutral600, fontSize = 13.sp,
                        )
                    }
                }
                items(series, key = { it.id }) { group ->
                    Column(Modifier.fillMaxWidth().poolBlock()) {
                        BookingLines(group.visits.first())
                        // The filter above guarantees each listed series has a visit today or
                        // later that is not declined, so first { } always finds the visit to
                        // cancel from.
                        PoolButton(
                            "Снять всю регулярную",
                            { seriesCancel = group.visits.first { it.day >= today() && it.status != "declined" } },
                            PoolButtonVariant.Ghost, destructive = true, compact = true,
                        )
                    }
                }
                item {
                    Column(Modifier.padding(horizontal = PoolScreenPadding)) {
                        SectionKicker("Отклонённые и прошедшие")
                        Text(
                            "Отклонённые заявки и брони за прошедшие дни можно удалить навсегда — все разом, и старше 60 дней.",
                            color = Neutral700, fontSize = 13.sp,
                        )
                        // The purge button only opens the confirmation dialog. The deletion itself
                        // happens in vm.purge.
                        PoolButton(
                            "Удалить навсегда", { purge = true }, PoolButtonVariant.Ghost,
                            destructive = true, compact = true, modifier = Modifier.padding(top = 6.dp),
                        )
                    }
                }
            }
            item { Spacer(Modifier.height(24.dp)) }
        }
        // A view model message takes precedence over an error, and clearMessage dismisses
        // whichever is shown.
        PoolToastHost(state.message ?: state.error, vm::clearMessage)
    }
}


/**
 * The visits of one booking series, grouped under the series [id].
 */
private data class SaunaSeriesGroup(val id: String, val visits: List<SaunaBooking>)
