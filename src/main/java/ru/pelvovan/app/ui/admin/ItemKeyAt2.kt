/*
 * Maps an index to the key that key gives items[index].
 */
package ru.pelvovan.app.ui.admin

class ItemKeyAt2(
    private val key: (item: Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
