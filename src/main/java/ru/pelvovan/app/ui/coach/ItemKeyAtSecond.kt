/*
 * Returns the key of the report at index i, which must be in range.
 */
package ru.pelvovan.app.ui.coach

import ru.pelvovan.app.data.remote.CoachAbsenceReport

private class ItemKeyAtSecond(
    private val key: (CoachAbsenceReport) -> Any,
    private val items: List<CoachAbsenceReport>
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
