package ru.pelvovan.app.ui.admin.sections

import ru.pelvovan.app.data.remote.MoneyDebtMonth

/** The follow-up list is ordered by period, ascending. */
private class FollowUpComparator<T> : Comparator<MoneyDebtMonth> {
    /**
     * Equal periods compare as 0, so a stable sort keeps their incoming order.
     */
    override fun compare(a: MoneyDebtMonth, b: MoneyDebtMonth) =
        compareValues(a.period, b.period)
}
