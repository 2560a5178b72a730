/*
 * Turns a list index into the key function's result for that item.
 */
package ru.pelvovan.app.ui.admin

import ru.pelvovan.app.data.remote.GroupFill

internal class AdminSummaryItemKey(
    private val key: (GroupFill) -> Any?,
    private val items: List<GroupFill>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(items[i])
}
