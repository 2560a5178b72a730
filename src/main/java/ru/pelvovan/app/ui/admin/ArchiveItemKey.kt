/*
 * Turns a per-item key function into a lookup by list index, for items held at construction.
 */
package ru.pelvovan.app.ui.admin

class ArchiveItemKey(
    private val k: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = k(items[index])
}
