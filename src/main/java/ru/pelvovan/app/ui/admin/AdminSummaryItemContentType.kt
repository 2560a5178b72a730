/*
 * Turns a list index into the content type function's result for that item.
 */
package ru.pelvovan.app.ui.admin

import ru.pelvovan.app.data.remote.GroupFill

internal class AdminSummaryItemContentType(
    private val contentType: (GroupFill) -> Any?,
    private val items: List<GroupFill>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
