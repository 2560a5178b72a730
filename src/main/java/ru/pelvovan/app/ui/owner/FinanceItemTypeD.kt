/*
 * Turns a list index into a content type, possibly null, by applying contentType to that
 * ChurnMonth.
 */
package ru.pelvovan.app.ui.owner

import ru.pelvovan.app.data.remote.ChurnMonth

internal class FinanceItemTypeD(
    private val contentType: (ChurnMonth) -> Any?,
    private val items: List<ChurnMonth>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
