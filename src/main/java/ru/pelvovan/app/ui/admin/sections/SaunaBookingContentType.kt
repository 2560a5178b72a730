/*
 * Looks up the sauna booking at the given index in items and returns contentType for it; an index
 * outside items throws.
 */
package ru.pelvovan.app.ui.admin.sections

import ru.pelvovan.app.data.remote.SaunaBooking

class SaunaBookingContentType(
    private val contentType: (SaunaBooking) -> Any?,
    private val items: List<SaunaBooking>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
