/*
 * Turns an item-based key getter into an index-based one over items.
 */
package ru.pelvovan.app.ui.coach

private class ItemKeyAt(private val key: (Any) -> Any, private val items: List<Any>) :
    (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
