package ru.pelvovan.app.ui.admin

import ru.pelvovan.app.core.design.today
import ru.pelvovan.app.data.remote.FirstMonthFacts
import kotlin.math.roundToLong

/** Чистое состояние вопроса (без Compose). */
private class FmState(facts: FirstMonthFacts, card: Boolean) {
    val cur: String = facts.current?.period?.let(::ym)?.takeIf { it.length == 7 }
        ?: today().take(7)

    val yearStart: String = facts.schoolYearStart?.let(::ym)?.takeIf { it.length == 7 }
        ?: run {
            val y = cur.take(4).toInt()
            val m = cur.takeLast(2).toInt()
            // September opens the school year: 2025-03 gives 2024-09, 2025-10 gives 2025-09.
            if (m >= 9) "$y-09" else "${y - 1}-09"
        }

    /**
     * Repeated periods keep the last amount.
     */
    val existing: Map<String, Double> = facts.existing.associate { ym(it.period) to it.amount }

    /** Различные месяцы с начала учебного года, МЕНЬШЕ текущего. Для карточки —
     *  без уже записанных. */
    val earlier: List<String> = facts.months.map { ym(it.period) }
        .filter { it.length == 7 && it >= yearStart && it < cur && (!card || it !in existing) }
        .distinct()
        .sorted()

    /** «Сейчас» можно сделать «с этого месячного взноса». */
    val nowOk: Boolean = !card || cur !in existing

    val price: Long? = facts.familyPrice?.roundToLong()
    /**
     * Without a given half, it is half the rounded price: 2501 gives 1251.
     */
    val half: Long? = facts.half?.roundToLong() ?: price?.let { (it / 2.0).roundToLong() }

    /** «2026/27» учебного года, к которому относится старт. */
    val schoolYear: String = facts.schoolYear?.takeIf { it.isNotBlank() } ?: run {
        // 2026-09 gives 2026/27; padding keeps two digits, so 2099 gives 2099/00.
        val a = yearStart.take(4).toInt()
        "$a/${((a + 1) % 100).toString().padStart(2, '0')}"
    }
}
