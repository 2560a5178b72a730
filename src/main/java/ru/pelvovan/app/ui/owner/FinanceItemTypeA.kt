/*
 * Turns a list index into a content type by applying contentType to that FinanceCategoryTotal; the
 * result may be null.
 */
package ru.pelvovan.app.ui.owner

import ru.pelvovan.app.data.remote.FinanceCategoryTotal

internal class FinanceItemTypeA(
    private val contentType: (FinanceCategoryTotal) -> Any?,
    private val items: List<FinanceCategoryTotal>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
