/*
 * Works out which months a child can start paying from, and the full and half prices, from loaded
 * FirstMonthFacts. FmState holds the Compose-free arithmetic: month keys are compared as plain
 * YYYY-MM strings, and anything whose ym form is not seven characters is dropped. The top-level
 * helpers reuse FmState in card mode, or turn a FirstMonthOutcome into Russian text for messages.
 * FirstMonthDialog shows a waiting or error dialog until facts arrive. After that it lists the
 * start months and the half option, and passes a FirstMonthChoice to onConfirm.
 */
package ru.pelvovan.app.ui.admin

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Loading
import ru.pelvovan.app.core.design.Magenta700
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolRadio
import ru.pelvovan.app.core.design.money
import ru.pelvovan.app.core.design.monthTitle
import ru.pelvovan.app.data.remote.FirstMonthChoice
import ru.pelvovan.app.data.remote.FirstMonthOutcome
import ru.pelvovan.app.data.remote.PoolRequest
import ru.pelvovan.app.core.design.today
import ru.pelvovan.app.data.remote.FirstMonthFacts
import kotlin.math.roundToLong

/** Чистое состояние вопроса (без Compose). */
private class FmState(facts: FirstMonthFacts, card: Boolean) {
    /**
     * The current month; falls back to the first seven characters of today() when the period is
     * missing or not seven characters long.
     */
    val cur: String = facts.current?.period?.let(::ym)?.takeIf { it.length == 7 }
        ?: today().take(7)

    /**
     * Without a usable schoolYearStart, the year is taken to begin in September: cur 2025-11 gives
     * 2025-09, and cur 2026-03 also gives 2025-09.
     */
    val yearStart: String = facts.schoolYearStart?.let(::ym)?.takeIf { it.length == 7 }
        ?: run {
            val y = cur.take(4).toInt()
            val m = cur.takeLast(2).toInt()
            if (m >= 9) "$y-09" else "${y - 1}-09"
        }

    /**
     * Months that already have a receipt, mapped to their amount; on duplicate periods associate
     * keeps the last one.
     */
    val existing: Map<String, Double?> = facts.existing.associate { ym(it.period) to it.amount }

    /** Различные месяцы с начала учебного года, МЕНЬШЕ текущего. Для карточки —
     *  без уже записанных. */
    val earlier: List<String> = facts.months.map { ym(it.period) }
        .filter { it.length == 7 && it >= yearStart && it < cur && (!card || it !in existing) }
        .distinct()
        .sorted()

    /** «Сейчас» можно сделать «с этого месячного взноса». */
    val nowOk: Boolean = !card || cur !in existing

    /**
     * The full monthly price, rounded to whole units; null when facts carry no price.
     */
    val price: Long? = facts.familyPrice?.roundToLong()
    /**
     * Uses facts.half when given, otherwise price / 2 rounded with ties going up: 3500 gives 1750,
     * 3501 gives 1751.
     */
    val half: Long? = facts.half?.roundToLong() ?: price?.let { (it / 2.0).roundToLong() }

    /** «2026/27» учебного года, к которому относится старт. */
    val schoolYear: String = facts.schoolYear?.takeIf { it.isNotBlank() } ?: run {
        // For yearStart 2025-09, a is 2025 and the result is "2025/26"; 2099 gives "2099/00"
        // because of the % 100.
        val a = yearStart.take(4).toInt()
        "$a/${((a + 1) % 100).toString().padStart(2, '0')}"
    }
}

/** Прошлые месяцы учебного года без квитанции («сентябрь 2025», …). */
fun firstMonthGaps(facts: FirstMonthFacts): List<String> =
    FmState(facts, card = true).earlier.map { monthTitle("$it-01") }

/** «2025/26» — учебный год, о котором спрашиваем. */
fun firstMonthSchoolYear(facts: FirstMonthFacts): String = FmState(facts, card = true).schoolYear

/** Итог записи первого месяца словами: какие месяцы выставлены. */
fun firstMonthDone(outcome: FirstMonthOutcome): String {
    // A server label wins; otherwise the title comes from the month's first day.
    val months = outcome.months.map { it.label ?: monthTitle(ym(it.period) + "-01") }
    // Billed months take priority; the current month is named only when no months were billed.
    return when {
        months.isNotEmpty() -> "Выставлены квитанции: ${months.joinToString(", ")}"
        outcome.current != null -> "Первый месяц — ${monthTitle(ym(outcome.current.period) + "-01")}"
        else -> "Прошлые месяцы не выставлялись"
    }
}

/** Месяц старта не записался: кто и почему. */
internal fun firstMonthFailure(request: PoolRequest, outcome: FirstMonthOutcome?): FirstMonthFailed? =
    outcome?.error?.takeIf { it.isNotBlank() }?.let { FirstMonthFailed(request.who, it) }

/** Хвост сообщения об одобрении про первый месяц; пусто, если о нём не спрашивали. */
fun firstMonthTail(outcome: FirstMonthOutcome?): String = when {
    // Null means the question was never asked, so nothing is appended; any non-null error, even a
    // blank one, yields the failure sentence.
    outcome == null -> ""
    outcome.error != null -> " Первый месяц не записан."
    else -> " ${firstMonthDone(outcome)}."
}

/**
 * С какого месяца учебного года ребёнок ходит: выставить квитанции с него (целиком или
 * половиной за первый месяц). Пока факты грузятся — только ожидание или ошибка.
 */
@Composable
internal fun FirstMonthDialog(ask: FirstMonthAsk, onConfirm: (FirstMonthChoice) -> Unit, onClose: () -> Unit) {
    val who = when (val t = ask.target) {
        is FirstMonthTarget.Card -> t.name
        is FirstMonthTarget.Approve -> t.request.who
    }
    val facts = ask.facts
    // Until facts load, show only the error or a spinner with a Close button, and return before
    // FmState is built.
    if (facts == null) {
        PoolDialog("Первый месяц: $who", onClose, actions = { PoolButton("Закрыть", onClose, PoolButtonVariant.Secondary) }) {
            val error = ask.error
            if (error != null) Text(error, color = Magenta700, fontSize = 14.sp, lineHeight = 19.sp) else Loading()
        }
        return
    }
    // Recomputed only when facts change; card mode hides months that already have receipts.
    val fm = remember(facts) { FmState(facts, ask.target is FirstMonthTarget.Card) }
    // Earlier months first, then the current month if allowed: earlier [2025-09, 2025-10] plus cur
    // 2025-11 gives three options.
    val starts = fm.earlier + listOfNotNull(fm.cur.takeIf { fm.nowOk })
    // Picks requestedStart, then the suggested start, keeping either only if it is among starts;
    // otherwise the earliest option, or null when there are none. Resets when facts change.
    var start by remember(facts) {
        mutableStateOf(
            (ask.requestedStart ?: facts.suggest?.start)?.let(::ym)?.takeIf { it in starts } ?: starts.firstOrNull(),
        )
    }
    // Half is preselected only when the suggestion kind is exactly "half".
    var half by remember(facts) { mutableStateOf(facts.suggest?.kind == "half") }
    PoolDialog(
        "С какого месяца: $who",
        onClose,
        actions = {
            PoolButton("Отмена", onClose, PoolButtonVariant.Secondary, enabled = !ask.busy)
            PoolButton(
                if (ask.busy) "Записываем…" else "Выставить",
                {
                    // With no start, nothing is sent; the button is disabled in that case too.
                    start?.let {
                        // The amount may be null when no price is known; it is passed on as null.
                        val amount = if (half) fm.half else fm.price
                        onConfirm(FirstMonthChoice(it, if (half) "half" else "full", amount?.toDouble()))
                    }
                },
                enabled = !ask.busy && start != null,
            )
        },
    ) {
        Text(
            "Учебный год ${fm.schoolYear}: квитанции выставятся с выбранного месяца по текущий.",
            color = Neutral700, fontSize = 13.5.sp, lineHeight = 18.sp,
        )
        Spacer(Modifier.height(8.dp))
        // With no options, start stays null, so confirming is impossible.
        if (starts.isEmpty()) {
            Text("Выставлять нечего: квитанции за все месяцы уже есть.", color = Ink, fontSize = 14.sp, lineHeight = 19.sp)
        }
        // The existing-receipt hint can appear only in approve mode, because card mode filters
        // those months out of starts.
        starts.forEach { m ->
            PoolRadio(
                m == start,
                { start = m },
                monthTitle("$m-01"),
                hint = fm.existing[m]?.let { "уже есть квитанция: ${money(it.toLong())}" },
            )
        }
        // The half toggle is hidden when no half amount can be derived; it is independent of the
        // chosen month.
        fm.half?.let { h ->
            PoolRadio(half, { half = !half }, "Первый месяц — половина", hint = money(h))
        }
        // Errors arriving after facts have loaded, such as a failed save, show under the options.
        ask.error?.let { Text(it, Modifier.padding(top = 6.dp), color = Magenta700, fontSize = 13.sp, lineHeight = 17.sp) }
    }
}
