/*
 * Draws one lazy-list entry by picking the ChurnMonth at the given index and handing it to
 * ChurnRow.
 */
package ru.pelvovan.app.ui.owner

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import ru.pelvovan.app.data.remote.ChurnMonth

internal class ChurnMonthItemContent(private val items: List<ChurnMonth>) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val month = items[index]
        ChurnRow(month)
    }
}
