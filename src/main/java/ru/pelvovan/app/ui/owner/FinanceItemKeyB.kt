/*
 * Turns a list index into an item key by applying key to the FinanceCategoryTotal there; an index
 * outside items throws.
 */
package ru.pelvovan.app.ui.owner

import ru.pelvovan.app.data.remote.FinanceCategoryTotal

internal class FinanceItemKeyB(
    private val key: (FinanceCategoryTotal) -> Any,
    private val items: List<FinanceCategoryTotal>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
