/*
 * Builds the Russian texts that clients and administrators see about sick-leave certificates:
 * periods, estimates of missed training, recalculation cards and the results of approving,
 * rejecting or recounting a certificate. Month keys go through sickMonthWord, whole sums through
 * money, sums with kopecks through moneyKop, and lesson counts through lessons or ofLessons.
 * Review results are turned into text by checking ReviewResult fields in a fixed priority, so the
 * first branch that matches decides the message. No state is shared, and each function only builds
 * strings from its arguments.
 */
package ru.pelvovan.app.ui.common

import kotlin.math.roundToLong
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.core.design.lessons
import ru.pelvovan.app.core.design.money
import ru.pelvovan.app.core.design.monthTitle
import ru.pelvovan.app.data.remote.CertEstimate
import ru.pelvovan.app.data.remote.RecalcManual
import ru.pelvovan.app.data.remote.RecalcOffer
import ru.pelvovan.app.data.remote.RecalcReceiptsMark
import ru.pelvovan.app.data.remote.ReviewResult
import ru.pelvovan.app.data.remote.SickCellResult
import ru.pelvovan.app.data.remote.SickCells
import ru.pelvovan.app.data.remote.SickMonthPart
import ru.pelvovan.app.data.remote.SickReceiptChange

/**
 * Fixed texts for toasts and warnings about makeup lessons being taken back, and about cancelled
 * sessions not earning makeup.
 */
const val MAKEUP_REVOKED_TOAST = "Восстановление по справке, вернувшееся за этот пропуск, снова снято с баланса."
const val MAKEUP_REVOKE_WARNING = "Если за этот пропуск вернулось восстановление по справке, оно снова снимется с баланса."
const val SESSION_CANCEL_NOTICE = "Родители получат уведомление. Восстановления за отмену нет — оно только по больничному."
const val SICK_ONLY_RULE = "Восстановление — только по больничному. Заболели — приложите справку."

/**
 * A blank start gives an empty string. A missing end, or an end whose first ten characters (the
 * date part) match the start's, gives a single date, so a one-day leave is not shown as a range.
 */
fun sickPeriod(from: String?, to: String?): String {
    if (from.isNullOrBlank()) return ""
    return if (to.isNullOrBlank() || to.take(10) == from.take(10)) formatDate(from)
    else "${formatDate(from)}${formatDate(to)}"
}

/**
 * Keeps the year-month prefix and adds "-01" so that monthTitle gets a full date. It then keeps
 * the text before the first space. If that text is blank, it falls back to the raw seven-character
 * key.
 */
fun sickMonthWord(month: String): String = monthTitle("${month.take(7)}-01").substringBefore(' ').ifBlank { month.take(7) }

/**
 * A null or blank month means the nearest unpaid receipt rather than a named month.
 */
fun receiptOf(month: String?) = if (month.isNullOrBlank()) "ближайшей неоплаченной квитанции" else "квитанции за ${sickMonthWord(month)}"

/**
 * Unknown reason codes give null, so callers can leave out the explanatory clause entirely.
 */
fun nothingReasonText(reason: String?) = when (reason) {
    "future" -> "эти дни ещё не прошли"
    "attended" -> "на тренировках этих дней ребёнок отмечен как пришедший — если это ошибка, напишите администратору"
    "covered" -> "пропуски этих дней уже вернули раньше"
    "no_sessions" -> "в эти дни тренировок по расписанию не было"
    else -> null
}

private fun ofLessons(n: Int) = "$n ${ofLessonsWord(n)}"
/**
 * Russian plural choice: numbers ending in 1 but not in 11 take the first branch. For example, 21
 * and 1 take the first branch, while 11 and 12 take the second.
 */
private fun ofLessonsWord(n: Int): String = when {
    n % 10 == 1 && n % 100 != 11 -> ""
    else -> ""
}

/**
 * A null missed count, lesson count or amount counts as zero. The amount is cut to whole units by
 * toLong before formatting.
 */
fun shareLine(m: SickMonthPart) = "${sickMonthWord(m.month)}: пропущено ${m.missed ?: 0}${ofLessons(m.lessons ?: 0)}${money((m.amount ?: 0.0).toLong())}"

fun adminMissedLine(m: SickMonthPart): String {
    val missed = m.missed ?: 0
    val planned = m.lessons ?: 0
    // A null or blank group name adds nothing, so the line simply ends after the lesson word.
    val who = m.groupName?.takeIf { it.isNotBlank() }?.let { " группы «$it" } ?: ""
    return "${sickMonthWord(m.month)}$missed$planned ${ofLessonsWord(planned)}$who"
}

fun adminShareLine(m: SickMonthPart): String {
    val missed = m.missed ?: 0
    val planned = m.lessons ?: 0
    val who = m.groupName?.takeIf { it.isNotBlank() }?.let { " группы «$it" } ?: ""
    // The price-based formula (price, missed over planned) appears only when the month carries a
    // price. Without a price, only the final amount is shown.
    val base = m.price?.let { "${money(it.toLong())}$missed / $planned = " } ?: ""
    return "${sickMonthWord(m.month)}$missed$planned ${ofLessonsWord(planned)}$who$base${money((m.amount ?: 0.0).toLong())}"
}

/**
 * A positive lesson count wins over any nothing reason. The note about future lessons is appended
 * only when that count is above zero.
 */
fun estimateText(estimate: CertEstimate): String = when {
    estimate.lessons > 0 -> {
        val future = estimate.future ?: 0
        "За этот период пропущено тренировок: ${estimate.lessons}. Решение — вернуть " +
            "тренировки или пересчитать стоимость — примет администратор, когда проверит " +
            "справку. Ответ придёт сообщением." +
            if (future > 0) " Ещё не прошедшие тренировки ($future) войдут в счёт, если " +
                "пройдут до проверки справки." else ""
    }
    // A reason code that is not recognised falls into the same zero-lessons sentence as the case
    // with no reason at all.
    estimate.nothingReason != null -> when (estimate.nothingReason) {
        "future" -> "Эти дни ещё не наступили — пропущенные тренировки посчитаются, когда пройдут."
        "attended" -> "За этот период пропущено тренировок: 0 — на тренировках этих дней " +
            "ребёнок отмечен как пришедший. Если это ошибка, напишите администратору."
        "covered" -> "За этот период пропущено тренировок: 0 — пропуски этих дней уже вернули раньше."
        "no_sessions" -> "За этот период пропущено тренировок: 0 — в эти дни тренировок по " +
            "расписанию нет."
        else -> "За этот период пропущено тренировок: 0."
    }
    else -> "За этот период пропущено тренировок: 0."
}

/**
 * The offer amount is cut to whole units before formatting, so kopecks are dropped here.
 */
fun recalcAmount(offer: RecalcOffer): String =
    money(offer.amountValue.toLong())

fun recalcCardLines(offer: RecalcOffer): List<String> {
    val period = sickPeriod(offer.absentFrom, offer.absentTo)
    val months = offer.months ?: emptyList()
    val receipt = recalcAmount(offer)
    return buildList {
        add(
            (if (period.isNotBlank()) "Больничный $period. " else "") +
                "Администратор пересчитал стоимость: пропущено по справке ${lessons(offer.lessons)}."
        )
        add("Скидка $receipt")
        // The per-month breakdown is added only for two or more months.
        if (months.size > 1) months.forEach { add(shareLine(it)) }
        add(
            when {
                // The "offered" status is checked first, so an open offer gets the future-tense
                // line whatever confirmedBy holds. Among settled offers, any confirmer other than
                // "client" is shown as the administrator's decision.
                offer.status == "offered" ->
                    "Скидка ляжет в ${receiptTo(offer.targetMonth)}."
                offer.confirmedBy == "client" ->
                    "Вы согласились — скидка $receipt учтена в ${receiptOf(offer.targetMonth)}."
                else ->
                    "Скидка $receipt учтена в ${receiptOf(offer.targetMonth)} по решению " +
                        "администратора — подтверждать ничего не нужно."
            },
        )
        add(
            "Тренировки по этой справке не восстанавливаются. Если не согласны — " +
                "напишите администратору.",
        )
    }
}

/** «квитанцию за <месяц>» / «ближайшую неоплаченную квитанцию» — как [receiptOf], но для «ляжет в …». */
private fun receiptTo(month: String?) = if (month.isNullOrBlank()) "ближайшую неоплаченную квитанцию"
else "квитанцию за ${sickMonthWord(month)}"

/** Текст о группах, которые занимаются с понедельника по пятницу; в перечень идут только непустые имена. */
fun monFriText(groups: List<String>): String {
    // Blank names are dropped from the list, but the singular or plural choice below uses the size
    // of the unfiltered list.
    val names = groups.filter { it.isNotBlank() }.joinToString(", ") { "$it" }
    val head = when {
        groups.size > 1 -> "Группы $names занимаются"
        // This line is reached only with at most one entry. If no non-blank name remains, the
        // generic phrase about the child's group is used.
        names.isNotBlank() -> "Группа $names занимается"
        else -> "Группа ребёнка занимается"
    }
    return "$head каждый день с понедельника по пятницу — по правилу бассейна пропуски " +
        "по больничному только пересчитываются, тренировками не возвращаем."
}

/** Почему перерасчёт недоступен: причина с маленькой буквы после общего начала. */
fun recalcBlockedText(reason: String): String = buildString {
    append("Перерасчёт посчитать нечем: ")
    // The reason is trimmed and its first letter lowercased so that it continues the fixed opening
    // mid-sentence.
    append(reason.trim().trimEnd(*charArrayOf()).replaceFirstChar { it.lowercase() })
    append(".")
}

/** Итог решения справки — пересказ того, что уже сделал сервер (`ReviewResult`). */
fun reviewDoneText(kind: String, r: ReviewResult): String {
    val recalc = r.recalc
    val manual = r.recalcManual
    // Priority order: a manual per-receipt recalculation, then an automatic recalculation, then a
    // fallback, then makeup granted, then sick-leave-specific texts. Any other kind ends in the
    // generic approval.
    return when {
        r.outcome == "recalc_manual" && manual != null -> manualDoneText(manual)
        recalc != null -> {
            val m = money(recalc.amount.toLong())
            val lsn = lessons(recalc.lessons)
            val mon = recalc.targetMonth?.takeIf { it.isNotBlank() }?.let { "${sickMonthWord(it)}" } ?: ""
            "Принято. Перерасчёт $m$lsn уже в квитанции$mon. Клиент получит уведомление."
        }
        // The fallback text always reports makeupGranted, even when it is zero.
        r.fellBack != null -> {
            val reason = r.fellBack.reason?.takeIf { it.isNotBlank() }?.let { ": ${it.trimEnd(*charArrayOf())}" } ?: ""
            "Принято, но перерасчёт не сделан$reason. Возвращено тренировок: ${r.makeupGranted}."
        }
        // This branch is reached for any kind when makeup was granted, so the sick_leave checks
        // below only apply when nothing was granted.
        r.makeupGranted > 0 -> "Принято. Возвращено тренировок: ${r.makeupGranted} — клиент выберет дни сам."
        kind == "sick_leave" && r.lessonsRepaired > 0 ->
            "Справка принята. Эти тренировки уже возвращены на баланс."
        kind == "sick_leave" -> {
            val why = nothingReasonText(r.nothingReason)?.let { ": $it" } ?: ""
            "Справка принята. Возвращать и пересчитывать нечего$why."
        }
        else -> "Одобрено. Клиент получит уведомление."
    }
}

/** Итог отклонения справки: что стало с перерасчётом, скидкой и суммами квитанций по ней. */
fun rejectDoneText(r: ReviewResult): String {
    // Each optional part is either empty or starts with a space, so the three parts can be joined
    // directly after the fixed opening.
    val canceled = r.recalcCanceled?.let {
        " Перерасчёт ${money(it.amount.toLong())} по справке отменён — скидки в квитанции не будет."
    } ?: ""
    val kept = r.recalcKept?.let {
        val month = it.month?.takeIf { m -> m.isNotBlank() }?.let { m -> "${sickMonthWord(m)}" } ?: ""
        " Скидка ${money(it.amount.toLong())} уже учтена в оплате$month — отказ её не " +
            "отменяет; если нужно, поправьте квитанцию."
    } ?: ""
    // An empty or null list of receipt changes adds nothing. Otherwise the changes are joined with
    // "; " inside one parenthesised clause.
    val failedReceipts = r.recalcReceipts
        ?.takeIf { it.isNotEmpty() }
        ?.joinToString("; ") { receiptChange(it) }
        ?.let {
            " Суммы квитанций, поставленные по этой справке ($it), отказ не меняет — " +
                "если нужно, верните их в «Квитанциях»."
        } ?: ""
    return "Отклонено, клиент уведомлён.$canceled$kept$failedReceipts"
}

/** Сумма с копейками; целые рубли выводятся без копеек. */
fun moneyKop(amount: Double): String {
    // The amount is rounded to whole kopecks as a Long, and the absolute remainder keeps negative
    // sums readable. Example: 1234.5 becomes 123450 kopecks, remainder 50, money(1234), and the
    // no-break-space ₽ suffix is replaced by ",50" plus that suffix. Example: -1.25 becomes -125,
    // giving money(-1) and 25 kopecks.
    val kop = (amount * 100).roundToLong()
    val r = Math.abs(kop % 100)
    val rub = money(kop / 100)
    // A whole amount of rubles is returned as money formats it, with no kopecks part.
    if (r == 0L) return rub
    return rub.replace("\u00A0₽", ",${r.toString().padStart(2, '0')}\u00A0₽")
}

/**
 * Shows the new amount and then the previous one, both with kopecks.
 */
private fun receiptChange(m: SickReceiptChange) =
    "${sickMonthWord(m.period)}${moneyKop(m.amount)}${moneyKop(m.was)}"

/** Подсказка у выбора квитанций: какие месяцы откроются в окне. */
fun cellsChoiceHint(cells: SickCells, ruleSum: String): String {
    // Month words that come out blank are dropped. If none remain, the month list is left out of
    // the hint.
    val months = cells.months.map { sickMonthWord(it.period) }.filter { it.isNotBlank() }
    return "Откроется окно с квитанциями${if (months.isEmpty()) "" else "${months.joinToString("")}"}" +
        " — суммы поставьте сами. Тренировки по справке не восстанавливаются."
}

/** Строки по каждой квитанции после сохранения: изменённые — с прежней суммой и тем, куда вошли. */
private fun cellLines(results: List<SickCellResult>): List<String> {
    // Only rows marked as changed get a full line. The set of their periods is used below to
    // decide whether a target receipt needs its own new total.
    val changed = results.filter { it.changed }
    val changedPeriods = changed.map { it.period }.toSet()
    // Месяцы, в квитанции которых вошли изменённые строки.
    val absorbed = changed.mapNotNull { it.into?.period }.toSet()
    return results.mapNotNull { r ->
        when {
            r.changed -> {
                val into = r.into
                // The new total of the target receipt is shown only when that receipt was not
                // itself changed. A changed target already gets its own line with its amount.
                val entry = if (into != null) {
                    "; входит в квитанцию за ${sickMonthWord(into.period)}" +
                        if (into.period !in changedPeriods)
                            " — к оплате по ней теперь ${moneyKop(into.amountAfter)}" else ""
                } else ""
                "квитанция за ${sickMonthWord(r.period)}${moneyKop(r.amount)}" +
                    "${moneyKop(r.was)}$entry)"
            }
            // Такая квитанция уже упомянута в строке «входит в квитанцию…».
            r.period in absorbed -> null
            else -> "${sickMonthWord(r.period)} без изменений"
        }
    }
}

/** Предупреждения о переплате по изменённым квитанциям. */
private fun cellOverpays(results: List<SickCellResult>): String =
    results.filter { it.changed && it.overpay >= 1 }.joinToString("") {
        "${sickMonthWord(it.period)} уже оплачено ${moneyKop(it.paid)} — переплата " +
            "${moneyKop(it.overpay)} видна в «Оплатах»: разберите её там, иначе к следующей " +
            "квитанции её разложит сервер (сперва долг, остаток на баланс)."
    }

/** Итог сохранения по-квитанционного режима. */
fun manualDoneText(m: RecalcManual): String = when {
    // A non-blank failure message wins over everything else, even when some receipts report
    // changes.
    !m.failed.isNullOrBlank() ->
        "Справка принята, но суммы квитанций не поставились: " +
            "${m.failed.trimEnd(*charArrayOf())}. Поставьте их в «Квитанциях»."
    // The "nothing changed" text is used when the changed count is zero or when no receipt row is
    // marked as changed.
    m.changed == 0 || m.receipts.none { it.changed } ->
        "Принято. Суммы квитанций не изменились — клиенту ушло уведомление."
    else ->
        "Принято. ${cellLines(m.receipts).joinToString("; ")
            .replaceFirstChar { it.uppercase() }}. Клиенту ушло уведомление." +
            cellOverpays(m.receipts)
}

/** Итог пересчёта по справке от имени `who`. */
fun recountDoneText(who: String, r: ReviewResult, asked: Boolean): String {
    val manual = r.recalcManual
    val recalc = r.recalc
    return when {
        // Inside the manual branch, a failure comes first and any changed receipt comes next. When
        // nothing changed, `asked` chooses between the short text and the text explaining that the
        // server kept the manually set sums and quoting the rule amount.
        r.outcome == "recalc_manual" && manual != null -> when {
            !manual.failed.isNullOrBlank() ->
                "$who: суммы квитанций не поставились: ${manual.failed.trimEnd(*charArrayOf())}. " +
                    "Поставьте их в «Квитанциях»."
            manual.receipts.any { it.changed } ->
                "$who — перерасчёт дополнен: ${cellLines(manual.receipts).joinToString("; ")}. " +
                    "Клиенту ушло уведомление." + cellOverpays(manual.receipts)
            asked ->
                "$who: добавились пропуски: ${manual.lessons} — суммы квитанций оставили как были."
            else ->
                "$who: добавились пропуски: ${manual.lessons} — суммы квитанций по этой " +
                    "справке ставили вручную, сервер их не менял (по правилу это " +
                    "${money(manual.ruleAmount.toLong())})."
        }
        // The month suffix is empty when targetMonth is null or blank, so the sentence then ends
        // at "in the receipt".
        recalc != null -> {
            val m = money(recalc.amount.toLong())
            val lsn = lessons(recalc.lessons)
            val mon = recalc.targetMonth?.takeIf { it.isNotBlank() }?.let { "${sickMonthWord(it)}" } ?: ""
            "$who — перерасчёт дополнен: $m$lsn, уже в квитанции$mon"
        }
        // The final branch, with nothing recalculated and no makeup granted, does not mention
        // `who`.
        r.makeupGranted > 0 -> "$who — возвращено: ${lessons(r.makeupGranted)}"
        else -> "Новых пропусков за эти дни нет"
    }
}

/** Пересказ пометы о пересчёте квитанций. */
fun manualArchiveText(mark: RecalcReceiptsMark): String =
    if (mark.months.isEmpty()) "перерасчёт — суммы квитанций не меняли"
    else "пересчитали квитанции: ${mark.months.joinToString(", ") {
        "${sickMonthWord(it.period)} ${moneyKop(it.was)}${moneyKop(it.amount)}" }}"
