/*
 * Maps a row index to the content type computed for the booking at that index in the captured
 * list.
 */
package ru.pelvovan.app.ui.common

import ru.pelvovan.app.data.remote.LaneBooking

class LaneBookItemContentType(
    private val contentType: (LaneBooking) -> Any?,
    private val items: List<LaneBooking>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items.get(index))
}
