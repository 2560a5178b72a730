/*
 * Adapts a report list to an index-based lazy item: each call draws the report at index i through
 * AbsenceReportRow.
 */
package ru.pelvovan.app.ui.coach

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ru.pelvovan.app.data.remote.CoachAbsenceReport

/** Row of one submitted absence report. */
private class CoachAbsenceReportItem(private val items: List<CoachAbsenceReport>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        AbsenceReportRow(items[i])
    }
}
