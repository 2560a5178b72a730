/*
 * Turns a list index into an item key by applying key to that ExpenseItem.
 */
package ru.pelvovan.app.ui.owner

import ru.pelvovan.app.data.remote.ExpenseItem

internal class FinanceItemKeyE(
    private val key: (ExpenseItem) -> Any,
    private val items: List<ExpenseItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
