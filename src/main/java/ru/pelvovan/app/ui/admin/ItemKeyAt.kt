/*
 * Returns key(items[index]); an index outside the list throws.
 */
package ru.pelvovan.app.ui.admin

class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
