/*
 * Maps an index to its report's content type; the index must lie within items.
 */
package ru.pelvovan.app.ui.coach

import ru.pelvovan.app.data.remote.CoachAbsenceReport

private class ItemContentTypeAtSecond(
    private val contentType: (CoachAbsenceReport) -> Any?,
    private val items: List<CoachAbsenceReport>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
