/*
 * Draws one lazy-list entry by picking the LtvRow at the given index and handing it to LtvRowView.
 */
package ru.pelvovan.app.ui.owner

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import ru.pelvovan.app.data.remote.LtvRow

internal class LtvRowItemContent(private val items: List<LtvRow>) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val row = items[index]
        LtvRowView(row)
    }
}
