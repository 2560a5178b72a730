/*
 * Looks up the series group at the given index in items and returns its key.
 */
package ru.pelvovan.app.ui.admin.sections

class SaunaSeriesItemKey(
    private val key: (SaunaSeriesGroup) -> Any,
    private val items: List<SaunaSeriesGroup>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
