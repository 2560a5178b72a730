/*
 * Renders the recent query at index i as a RecentRow; tapping it clears focus, then hands that
 * string to useRecent.
 */
package ru.pelvovan.app.ui.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.focus.FocusManager

class RecentItemContent(
    val items: kotlin.collections.List<String>,
    val focusManager: FocusManager,
    val viewModel: SearchViewModel
) {
    
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        i: Int
    ) {
        // The string is captured so the click uses this row's value.
        val s = items.get(i)
        RecentRow(s, {
            focusManager.clearFocus()
            viewModel.useRecent(s)
        })
    }
}
