/*
 * Orders sauna bookings by day alone. Bookings on the same day compare as equal, so a stable sort
 * keeps their order.
 */
package ru.pelvovan.app.ui.admin.sections

import ru.pelvovan.app.data.remote.SaunaBooking

class SaunaBookingDayComparator : Comparator<SaunaBooking> {
    override fun compare(a: SaunaBooking, b: SaunaBooking): Int {
        return compareValues(a.day, b.day)
    }
}
