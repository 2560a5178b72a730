/*
 * Draws one lazy-list entry by passing the FinanceCategoryTotal at the index to CategoryShareRow,
 * along with the captured report's expense, which is the same for every row.
 */
package ru.pelvovan.app.ui.owner

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import ru.pelvovan.app.data.remote.FinanceCategoryTotal
import ru.pelvovan.app.data.remote.FinanceReport

internal class FinanceCategoryItemContent(
    private val items: List<FinanceCategoryTotal>,
    private val report: FinanceReport,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val total = items[index]
        CategoryShareRow(total, report.expense)
    }
}
