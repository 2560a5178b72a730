/*
 * Looks up the sauna booking at the given index in items and returns its key; an index outside
 * items throws.
 */
package ru.pelvovan.app.ui.admin.sections

import ru.pelvovan.app.data.remote.SaunaBooking

class SaunaBookingItemKey(
    private val key: (SaunaBooking) -> Any,
    private val items: List<SaunaBooking>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
