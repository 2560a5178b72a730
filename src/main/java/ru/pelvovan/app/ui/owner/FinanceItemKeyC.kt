/*
 * Turns a list index into an item key by applying key to that LtvRow.
 */
package ru.pelvovan.app.ui.owner

import ru.pelvovan.app.data.remote.LtvRow

internal class FinanceItemKeyC(
    private val key: (LtvRow) -> Any,
    private val items: List<LtvRow>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
