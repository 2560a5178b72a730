/*
 * Key function that returns null for every GroupFill item.
 */
package ru.pelvovan.app.ui.admin

import ru.pelvovan.app.data.remote.GroupFill

internal object AdminSummaryItemNoKey : (GroupFill) -> Any? {
    override fun invoke(item: GroupFill): Nothing? = null
}
