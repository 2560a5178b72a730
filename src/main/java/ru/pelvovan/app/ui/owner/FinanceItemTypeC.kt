/*
 * Turns a list index into a content type, possibly null, by applying contentType to that LtvRow.
 */
package ru.pelvovan.app.ui.owner

import ru.pelvovan.app.data.remote.LtvRow

internal class FinanceItemTypeC(
    private val contentType: (LtvRow) -> Any?,
    private val items: List<LtvRow>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
