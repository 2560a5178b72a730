package ru.pelvovan.app.ui.admin.sections

import ru.pelvovan.app.core.design.foldYo
import ru.pelvovan.app.core.design.today
import ru.pelvovan.app.data.remote.MoneyBefore
import ru.pelvovan.app.data.remote.MoneyRecognized
import ru.pelvovan.app.data.remote.MoneyRow
import ru.pelvovan.app.data.remote.MoneyStatement
import ru.pelvovan.app.data.remote.MoneyUnmatched
import ru.pelvovan.app.data.remote.PlanItem

/**
 * Состояние экрана денег.
 */
data class MoneyState(
    val loading: Boolean = true,
    /** Кто сейчас в неоплатниках по цифрам отчёта (null — список не ограничивается). */
    val unpaidNow: Set<String>? = null,
    val error: String? = null,
    val message: String? = null,
    val months: List<String> = emptyList(),
    val rows: List<MoneyRow> = emptyList(),
    val before: MoneyBefore? = null,
    val unmatched: List<MoneyUnmatched> = emptyList(),
    val plan: PlanItem? = null,
    val from: String? = null,
    val query: String = "",
    /** Сверху — кто не оплатил. */
    val debtFirst: Boolean = true,
    val busy: Boolean = false,
    val overlap: MoneyOverlap? = null,
    val assignAsk: MoneyAssignAsk? = null,
    val statement: MoneyStatement? = null,
    val statementName: String? = null,
    val statementLoading: Boolean = false,
    val recognized: MoneyRecognized? = null,
    val recognizedDay: String? = null,
    val recognizedOpen: Boolean = false,
    val recognizedLoading: Boolean = false,
) {
    /** Текущий месяц: первое число в формате даты [today]. */
    val thisMonth: String get() = today().take(8) + "01"

    /** Строки с учётом строки поиска; при [debtFirst] неоплатившие идут первыми. */
    val shown: List<MoneyRow>
        get() {
            // A query of only spaces counts as empty and keeps every row.
            val q = query.trim().foldYo()
            val filtered = if (q.isEmpty()) rows else rows.filter { row -> row.found(query) }
            // Read once, so every row is compared against the same month even if the date changes
            // during the sort.
            val month = thisMonth
            return if (debtFirst) {
                // Rows with no payment for the month get key 0 and come first. The sort is stable,
                // so rows keep their original order inside each group.
                filtered.sortedBy { row -> if (row.paid[month] != null) 1 else 0 }
            } else {
                // Paid rows come first here, and the order inside each group is kept the same way.
                filtered.sortedByDescending { row -> if (row.paid[month] != null) 1 else 0 }
            }
        }

    /** Кто не оплатил в текущем месяце — по составу и цифрам отчёта (пересчитывается при каждом выводе). */
    val unpaid: List<MoneyRow>
        get() = rows.filter { row ->
            row.paid[thisMonth] == null && (unpaidNow?.contains(row.athleteId) ?: true)
        }
}
