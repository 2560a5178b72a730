/*
 * Turns a list index into an item key by applying key to that ChurnMonth.
 */
package ru.pelvovan.app.ui.owner

import ru.pelvovan.app.data.remote.ChurnMonth

internal class FinanceItemKeyD(
    private val key: (ChurnMonth) -> Any,
    private val items: List<ChurnMonth>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
