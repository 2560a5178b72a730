package ru.pelvovan.app.ui.client

import ru.pelvovan.app.data.remote.MonthStatus

/**
 * Ids sharing their first seven characters compare equal. Shorter ids are compared whole.
 */
class ClientProgressMonthComparator : Comparator<MonthStatus> {

    // Compares only the first seven characters of each month id.
    override fun compare(a: MonthStatus, b: MonthStatus): Int =
        compareValues(a.month.take(7), b.month.take(7))
}
