/*
 * Lazy-list item body that takes the entry at index from items and draws it with CoachMoneyRow; an
 * out-of-range index throws.
 */
package ru.pelvovan.app.ui.owner

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ru.pelvovan.app.data.remote.CoachMoney

@Composable
private fun LazyItemScope.CoachMoneyItemContent(items: List<CoachMoney>, index: Int) {
    val money = items[index]
    CoachMoneyRow(money)
}
