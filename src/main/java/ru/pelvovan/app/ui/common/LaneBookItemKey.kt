/*
 * Maps a row index to the key derived from the booking at that position in the captured list.
 */
package ru.pelvovan.app.ui.common

import ru.pelvovan.app.data.remote.LaneBooking

class LaneBookItemKey(
    private val key: (LaneBooking) -> Any,
    private val items: List<LaneBooking>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items.get(index))
}
