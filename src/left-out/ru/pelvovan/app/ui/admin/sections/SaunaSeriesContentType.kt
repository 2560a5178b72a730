/*
 * Looks up the series group at the given index in items and returns contentType for it; an index
 * outside items throws.
 */
package ru.pelvovan.app.ui.admin.sections

class SaunaSeriesContentType(
    private val contentType: (SaunaSeriesGroup) -> Any?,
    private val items: List<SaunaSeriesGroup>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
