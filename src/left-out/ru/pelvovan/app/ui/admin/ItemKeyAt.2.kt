/*
 * Returns the key of items[index]; an index outside items throws.
 */
package ru.pelvovan.app.ui.admin

class ItemKeyAt(
    private val key: (item: Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
