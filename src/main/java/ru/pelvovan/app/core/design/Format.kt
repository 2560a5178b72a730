package ru.pelvovan.app.core.design

import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atTime
import kotlinx.datetime.isoDayNumber
import kotlinx.datetime.plus
import kotlinx.datetime.toLocalDateTime

private const val NBSP = '\u00A0'

/**
 * A fixed zone is used, so "today" and the displayed times do not depend on the device's zone.
 */
private val POOL_ZONE = TimeZone.of("Asia/Tomsk")

/**
 * Index 0 is empty, so monthNumber 1..12 indexes the list directly.
 */
private val MONTHS_GENITIVE = listOf(
    "", "января", "февраля", "марта", "апреля", "мая", "июня",
    "июля", "августа", "сентября", "октября", "ноября", "декабря",
)

private val MONTHS_NOMINATIVE = listOf(
    "", "январь", "февраль", "март", "апрель", "май", "июнь",
    "июль", "август", "сентябрь", "октябрь", "ноябрь", "декабрь",
)

/** Дни недели по ISO-номеру (1=понедельник…7=воскресенье), индекс 0 пустой. */
val WEEKDAYS = listOf(
    "", "понедельник", "вторник", "среда", "четверг", "пятница", "суббота", "воскресенье",
)

/** «пн»…«вс» по ISO-номеру дня недели; вне диапазона — пустая строка. */
fun weekdayShort(weekday: Int): String {
    // getOrElse turns 0, negatives and values above 7 into an empty string.
    val list = listOf("", "пн", "вт", "ср", "чт", "пт", "сб", "вс")
    return list.getOrElse(weekday) { "" }
}

/** Момент с временем ("…T…") — в часовом поясе бассейна, иначе начало дня по дате; неразобранное → null. */
private fun parse(value: String): LocalDateTime? =
    runCatching {
        // A 'T' at index 10 marks a date-time after "YYYY-MM-DD". Instant.parse needs an offset or
        // Z, so a date-time without one gives null rather than falling back to the date branch.
        if (value.length > 10 && value[10] == 'T') {
            Instant.parse(value).toLocalDateTime(POOL_ZONE)
        } else {
            // Anything after the first 10 characters is ignored, so "2026-06-12" and
            // "2026-06-12xyz" both become midnight of that day.
            LocalDate.parse(value.take(10)).atTime(0, 0)
        }
    }.getOrNull()

private fun Int.two(): String = if (this < 10) "0$this" else toString()

/** «14:30» в часовом поясе бассейна. Неразобранное → «—». */
fun formatTime(value: String): String =
    parse(value)?.let { "${it.hour.two()}:${it.minute.two()}" } ?: "—"

/** «14 июля». */
fun formatDate(value: String): String =
    parse(value)?.let { "${it.dayOfMonth} ${MONTHS_GENITIVE[it.monthNumber]}" } ?: value.take(10)

/** «суббота, 14 июля, 13:00» — день недели + точная дата. */
fun formatDayTime(value: String): String {
    return parse(value)?.let {
        val weekday = WEEKDAYS[it.dayOfWeek.isoDayNumber]
        "$weekday, ${it.dayOfMonth} ${MONTHS_GENITIVE[it.monthNumber]}, " +
            "${it.hour.two()}:${it.minute.two()}"
    } ?: value
}

/** Код "сегодня" в часовом поясе бассейна: "YYYY-MM-DD". */
fun today(): String =
    Clock.System.now().toLocalDateTime(POOL_ZONE).date.toString()

/** Когда сохранено: «12:09», «вчера, 12:09» или «12 июня, 12:09». */
fun savedWhen(value: String): String {
    val time = formatTime(value)
    // An unparsed value gives a null code that matches neither branch, so the result falls to
    // formatDate's raw first 10 characters plus «—».
    val dateCode = poolDate(value)
    return when (dateCode) {
        today() -> time
        // «вчера» — сравнение ISO-кодов дат
        shiftDays(today(), -1) -> "вчера, $time"
        else -> "${formatDate(value)}, $time"
    }
}

/** Текущий год в часовом поясе бассейна. */
fun poolYear(): Int =
    Clock.System.now().toLocalDateTime(POOL_ZONE).year

/** Код даты ("YYYY-MM-DD") в часовом поясе бассейна. */
fun poolDate(value: String): String? =
    parse(value)?.date?.toString()

/** Строка-датель «Понедельник, 12 июня 2026». */
fun datelineToday(): String {
    val date = Clock.System.now().toLocalDateTime(POOL_ZONE).date
    val weekday = WEEKDAYS[date.dayOfWeek.isoDayNumber]
        .replaceFirstChar { it.uppercase() }
    return "$weekday, ${date.dayOfMonth} ${MONTHS_GENITIVE[date.monthNumber]} ${date.year}"
}

/** «июнь 2026» из кода "YYYY-MM-DD". */
fun monthTitle(value: String): String {
    val dt = parse(value) ?: return ""
    return "${MONTHS_NOMINATIVE[dt.monthNumber]} ${dt.year}"
}

/** Код даты "сегодня + N дней" в часовом поясе бассейна ("YYYY-MM-DD"). */
fun daysAhead(days: Int): String =
    Clock.System.now().toLocalDateTime(POOL_ZONE).date.plus(days, DateTimeUnit.DAY).toString()

/** Сдвиг ISO-даты ("YYYY-MM-DD") на N дней. */
fun shiftDays(date: String, days: Int): String =
    runCatching { LocalDate.parse(date.take(10)).plus(days, DateTimeUnit.DAY).toString() }
        .getOrDefault(date)

/** Сдвиг ISO-месяца ("YYYY-MM") на N месяцев — от 1-го числа. */
fun shiftMonth(month: String, delta: Int): String =
    runCatching { LocalDate.parse("$month-01").plus(delta, DateTimeUnit.MONTH).toString().take(7) }
        .getOrDefault(month)

/** Последний день месяца ("YYYY-MM-DD"). */
fun monthEnd(month: String): String =
    runCatching {
        // Day 1 plus one month minus one day is the last day: "2024-02" gives "2024-02-29".
        LocalDate.parse("$month-01")
            .plus(1, DateTimeUnit.MONTH)
            .plus(-1, DateTimeUnit.DAY)
            .toString()
    }.getOrDefault("$month-01")

/** ISO-код даты "YYYY-MM-DD" или нет. */
fun isDate(value: String): Boolean =
    value.length == 10 && runCatching { LocalDate.parse(value) }.isSuccess

/** «пятница, 15 апреля» — день недели + дата. */
fun formatDay(value: String): String {
    val dt = parse(value) ?: return value.take(10)
    val weekday = WEEKDAYS[dt.dayOfWeek.isoDayNumber]
    return "$weekday, ${dt.dayOfMonth} ${MONTHS_GENITIVE[dt.monthNumber]}"
}

/** «23 тренировки»: всегда с числом, единица по правилу 1/2-4/5+ (11–14 — «много»). */
fun lessons(count: Int): String {
    // 11–14 are checked before the last digit, so 111 gives «тренировок» and 21 gives
    // «тренировка». A negative count has a negative remainder and always takes the «many» form.
    val mod100 = count % 100
    val mod10 = count % 10
    val unit = when {
        mod100 in 11..14 -> "тренировок"
        mod10 == 1 -> "тренировка"
        mod10 in 2..4 -> "тренировки"
        else -> "тренировок"
    }
    return "$count $unit"
}

/**
 * Сумма → «2\u00a0687\u00a0₽»: тысячи неразрывным пробелом, валюта хвостом.
 * Знак — только у отрицательных.
 */
fun money(amount: Long): String {
    val digits = kotlin.math.abs(amount).toString()
    val grouped = buildString {
        // A space goes before a digit when the digits left, counting it, are a multiple of 3:
        // "2687" has length 4, and at i=1 three remain, giving «2 687».
        digits.forEachIndexed { i, c ->
            if (i > 0 && (digits.length - i) % 3 == 0) append('\u00A0')
            append(c)
        }
    }
    // The sign is U+2212 minus, not an ASCII hyphen.
    return "${if (amount < 0) "−" else ""}$grouped\u00A0₽"
}

/** То же по строке суммы; неразобранное или null — 0. */
fun money(amount: String?): String = money(amount?.toDoubleOrNull()?.toLong() ?: 0)

/**
 * Строка смены суммы: «было X → поставлено Y» (без «было», если прежней суммы нет).
 * `now == null` — изменения нет, строки нет.
 */
fun amountChange(was: Number?, now: Number?): String? {
    if (now == null) return null
    // toLong drops fractions, so 1500.9 is shown as 1 500 ₽.
    val before = if (was == null) "" else "было ${money(was.toLong())} → "
    return "${before}поставлено ${money(now.toLong())}"
}

/** «12 месяцев». */
fun months(count: Int): String {
    val mod100 = count % 100
    val mod10 = count % 10
    val unit = when {
        mod100 in 11..14 -> "месяцев"
        mod10 == 1 -> "месяц"
        mod10 in 2..4 -> "месяца"
        else -> "месяцев"
    }
    return "$count $unit"
}

/** «3 дня» — правило 1/2-4/5+, 11–14 — «много». */
fun plural(count: Int, one: String, few: String, many: String): String {
    val mod100 = count % 100
    val mod10 = count % 10
    val form = when {
        mod100 in 11..14 -> many
        mod10 == 1 -> one
        mod10 in 2..4 -> few
        else -> many
    }
    return "$count $form"
}

/**
 * ё→е свёртка для регистронезависимого поиска:
 * «елена» находит «Елёна».
 */
fun String.foldYo(): String = lowercase().replace('ё', 'е')

/** Регистронезависимое вхождение с ё↔е свёрткой обеих сторон. */
fun String.containsFolded(other: String): Boolean = foldYo().contains(other.foldYo())

/**
 * Поисковый запрос выглядит как телефон → возвращает его чистые цифры, иначе
 * null. Телефон — только цифры, `+ - ( ) .` и пробелы, не меньше 3 цифр.
 * Невидимые символы категории Cf выкидываются, тире U+2010..U+2015 и минус
 * U+2212 приводятся к ASCII-`-`.
 */
fun phoneQueryDigits(query: String): String? {
    // Invisible format characters are dropped and dash variants become '-' so that pasted numbers
    // pass the character check below.
    val normalized = query.filterNot { it.category == CharCategory.FORMAT }
        .map { c -> if (c.code in 0x2010..0x2015 || c.code == 0x2212) '-' else c }
        .joinToString("").trim()
    if (normalized.isEmpty() || normalized.any {
            it !in '0'..'9' && !it.isWhitespace() && it !in "+-()."
        }) return null
    val digits = normalized.filter { it in '0'..'9' }
    // Fewer than 3 digits, as in "+7" or "()", does not count as a phone.
    return digits.takeIf { it.length >= 3 }
}

/** Запрос похож на телефон. */
fun phoneLike(query: String): Boolean = phoneQueryDigits(query) != null

/**
 * Совпадение запроса-телефона с одним из номеров (сравниваются последние 10 цифр
 * номера): от 11 цифр в запросе — точное совпадение последних 10, иначе —
 * вхождение; при ведущей 7/8 в коротком запросе ещё и префикс без неё.
 */
fun phoneMatches(query: String, vararg phones: String?): Boolean {
    val digits = phoneQueryDigits(query) ?: return false
    // 11 or more digits means a full number with a country prefix. Only the last 10 are compared,
    // so "+7 913 123-45-67" needs exactly "9131234567".
    val exact = digits.length >= 11
    val needle = if (exact) digits.takeLast(10) else digits
    // digits is non-empty here because it has at least 3 characters.
    val shortLocal = !exact && (digits[0] == '7' || digits[0] == '8')
    // "8913" also matches stored numbers starting with "913", since the 7/8 prefix is not part of
    // the stored last 10 digits.
    val shortNeedle = if (shortLocal) digits.drop(1) else null
    // Each stored number is cut to its last 10 digits. Null or digitless entries never match.
    return phones.any { phone ->
        val code = (phone ?: "").filter { it in '0'..'9' }.takeLast(10)
        code.isNotEmpty() && (
            if (exact) code == needle else code.contains(needle) ||
                (shortNeedle != null && shortNeedle.isNotEmpty() && code.startsWith(shortNeedle))
            )
    }
}

/** Поиск с OR-телефоном: похожий на телефон запрос матчится ТОЛЬКО по
 * номерам и НЕ спускается в «contains»; иначе обычный contains. */
fun phoneOrContains(query: String, vararg phones: String?): Boolean {
    // A phone-like query never falls back to a plain substring match.
    if (phoneLike(query)) return phoneMatches(query, *phones)
    val q = query.trim()
    // A blank query matches nothing.
    return q.isNotEmpty() && phones.any { it?.contains(q) == true }
}

/** Код дня недели даты ("YYYY-MM-DD" → 1=пн…7=вс); неразобранное → 0. */
fun weekdayOf(date: String): Int =
    runCatching { LocalDate.parse(date.take(10)).dayOfWeek.isoDayNumber }.getOrDefault(0)

/** Число месяца из даты: "YYYY-MM-03" → "3". */
fun dayNumber(date: String): String =
    date.take(10).takeLast(2).trimStart('0').ifEmpty { "1" }

/** «Базовое» имя группы — до хвоста в скобках, например «(Август)». */
private fun groupBaseName(name: String): String {
    // With no '(' the whole name is kept. A name starting with '(' has an empty head and falls
    // back to the full trimmed name.
    val head = name.substringBeforeLast('(').trim()
    return head.ifEmpty { name.trim() }
}

/**
 * Короткое имя группы: базовое имя, а если оно совпадает у другой группы из
 * `others` — добавляем хвост из скобок → «Воды · Август», «Воды · Январь».
 */
fun groupShortName(name: String, others: List<String>): String {
    val base = groupBaseName(name)
    // Only other names count; an identical copy of the same name is not a clash.
    val clash = others.any { it != name && groupBaseName(it) == base }
    // "Воды (Август)" gives "Август". With no '(' the result is empty and only the base is
    // returned.
    val month = name.substringAfterLast('(', "").substringBeforeLast(')').trim()
    return if (clash && month.isNotEmpty()) "$base · $month" else base
}
