/*
 * Parses free admin input into name words and phone-digit variants, and picks sauna bookings for a
 * history list. saunaQuery builds the query, or null when it has neither words nor phones. hits
 * tests one booking against that query. saunaHistory filters with hits, or by status when there is
 * no query, then keeps one slot per seriesId and sorts.
 */
package ru.pelvovan.app.ui.admin.sections

import ru.pelvovan.app.data.remote.SaunaBooking

/** Разбор произвольного ввода. Буквенные слова (от двух букв, в любом порядке и числе),
 *  цифровая часть — телефон: целиком, с заменой ведущей 8 на 7 или без ведущей 7/8. */
internal fun saunaQuery(raw: String): SaunaQuery? {
    val q = raw.lowercase().replace('ё', 'е')
    val digits = q.filter { it.isDigit() }
    val words = q.map { if (it in 'a'..'z' || it in 'а'..'я') it else ' ' }
        .joinToString("").split(' ').filter { it.length >= 2 }
    // Example: "Иванов 8 912 345" gives digits 8912345 and the variants 8912345, 7912345 and
    // 912345. Fewer than three digits means no phone filter.
    val phones = if (digits.length < 3) emptyList()
    else listOf(
        digits,
        if (digits.startsWith("8")) "7" + digits.drop(1) else digits,
        if (digits.length > 3 && (digits.startsWith("7") || digits.startsWith("8"))) digits.drop(1) else digits,
    ).distinct().filter { it.length >= 3 }
    if (words.isEmpty() && phones.isEmpty()) return null
    return SaunaQuery(words, phones)
}

/** Совпадает ли бронь с запросом. Телефон — И-признаком с именем, когда в запросе есть и то и другое. */
internal fun SaunaQuery.hits(b: SaunaBooking): Boolean {
    if (phones.isNotEmpty()) {
        val bp = b.phone.orEmpty().filter { it.isDigit() }
        // A booking without a phone fails any phone query, and one variant found as a substring is
        // enough to match.
        if (bp.isEmpty() || phones.none { bp.contains(it) }) return false
    }
    val name = b.name.lowercase().replace('ё', 'е')
    // With no words, all() is true, so a phone-only query matches on the phone alone.
    return words.all { name.contains(it) }
}

/** История броней: без запроса — без броней в статусах «new» и «prepay», с запросом — все совпавшие.
 *
 *  Слоты одного абонемента имеют общий seriesId; из них в выдачу попадает только один. */
internal fun saunaHistory(all: List<SaunaBooking>, query: SaunaQuery?, today: String): List<SaunaBooking> {
    val pool = all.filter { if (query != null) query.hits(it) else it.status != "new" && it.status != "prepay" }
    val richest = HashMap<String, SaunaBooking>()
    for (b in pool) {
        val sid = b.seriesId ?: continue
        val cur = richest[sid]
        // Предпочитаем ближайший предстоящий слот, иначе — самый поздний прошедший.
        val nb = cur == null ||
            !(((b.day < today) || (cur.day >= today && b.day >= cur.day)) &&
                (b.day >= today || cur.day >= today || b.day <= cur.day))
        // Days compare as plain strings, and on equal days the slot met first is kept.
        if (nb) richest[sid] = b
    }
    // The identity check keeps exactly the chosen object for each series.
    val rows = pool.filter { b -> b.seriesId == null || richest[b.seriesId] === b }
    return if (query != null) rows.sortedByDescending { it.day + " " + it.timeFrom }   // ищут «свежее → старое»
    else rows.sortedByDescending { it.createdAt ?: it.day }
}
