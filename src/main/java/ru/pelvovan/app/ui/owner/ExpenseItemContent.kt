/*
 * Draws one lazy-list entry by picking the ExpenseItem at the given index and handing it to
 * ExpenseRow.
 */
package ru.pelvovan.app.ui.owner

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import ru.pelvovan.app.data.remote.ExpenseItem

internal class ExpenseItemContent(private val items: List<ExpenseItem>) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        ExpenseRow(item)
    }
}
