/*
 * Turns an index into a content type by applying contentType to the booking there.
 */
package ru.pelvovan.app.ui.admin.sections

import ru.pelvovan.app.data.remote.SaunaBooking

class BookingContentTypeAtLazy(
    private val contentType: (SaunaBooking) -> Any?,
    private val items: List<SaunaBooking>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
