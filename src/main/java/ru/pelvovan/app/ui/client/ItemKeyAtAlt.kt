/*
 * Gives the key for the item at an index; an index outside the list throws.
 */
package ru.pelvovan.app.ui.client

internal class ItemKeyAtAlt(private val key: (Any?) -> Any?, private val items: List<Any?>) :
    (Int) -> Any? {
    override fun invoke(idx: Int): Any? = key(items[idx])
}
