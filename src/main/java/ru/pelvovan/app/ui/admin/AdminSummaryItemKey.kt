/*
 * Turns a list index into a key by applying key to that item.
 */
package ru.pelvovan.app.ui.admin

class AdminSummaryItemKey(

    private val key: (Any?) -> Any?,

    private val items: List<Any?>,

) : Function1<Int, Any?> {

    override fun invoke(index: Int) = key.invoke(items[index])

}
