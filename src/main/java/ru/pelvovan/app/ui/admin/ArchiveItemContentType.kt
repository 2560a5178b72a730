/*
 * Turns a per-item content-type function into a lookup by list index.
 */
package ru.pelvovan.app.ui.admin

class ArchiveItemContentType(
    private val ct: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = ct(items[index])
}
