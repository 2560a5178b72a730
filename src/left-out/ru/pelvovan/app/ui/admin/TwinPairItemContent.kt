/*
 * Draws one twin-pair list row, passing the view model's card opener directly and a per-pair
 * mark-different action.
 */
package ru.pelvovan.app.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ru.pelvovan.app.data.remote.TwinPair

/** Renders the [TwinPairRow] for one item — the `itemContent` body of the pairs list. */
private class TwinPairItemContent(
    private val items: List<TwinPair>,
    private val viewModel: AdminViewModel,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // Indexes items directly, so an out-of-range index throws.
        val pair = items[index]
        // The action is remembered on viewModel and pair, so recomposition reuses the same action
        // object.
        TwinPairRow(
            pair = pair,
            onOpenCard = viewModel::openCard,
            onMarkDifferent = remember(viewModel, pair) { TwinPairMarkDifferentAction(viewModel, pair) },
        )
    }
}
