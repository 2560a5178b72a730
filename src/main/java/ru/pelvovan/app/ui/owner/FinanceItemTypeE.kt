/*
 * Turns a list index into a content type, possibly null, by applying contentType to that
 * ExpenseItem.
 */
package ru.pelvovan.app.ui.owner

import ru.pelvovan.app.data.remote.ExpenseItem

internal class FinanceItemTypeE(
    private val contentType: (ExpenseItem) -> Any?,
    private val items: List<ExpenseItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
