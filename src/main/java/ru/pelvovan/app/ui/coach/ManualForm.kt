/*
 * Holds a manual booking form as editable text, with defaults for a new entry: today's date, one
 * person and empty times.
 */
package ru.pelvovan.app.ui.coach

import ru.pelvovan.app.core.design.formatTime
import ru.pelvovan.app.core.design.phoneDigits
import ru.pelvovan.app.core.design.poolDate
import ru.pelvovan.app.core.design.today
import ru.pelvovan.app.data.remote.PersonalBooking

internal data class ManualForm(
    val id: String? = null,
    val date: String = today(),
    val start: String = "",
    val end: String = "",
    val endTouched: Boolean = false,
    val name: String = "",
    val people: String = "1",
    val phone: String = "",
    val note: String = ""
) {
    companion object {
        /**
         * Fills the form from an existing booking, using today when poolDate yields null and
         * treating the end as already touched.
         */
        fun of(r: PersonalBooking) = ManualForm(
            id = r.extId,
            date = poolDate(r.startsAt) ?: today(),
            start = formatTime(r.startsAt),
            end = formatTime(r.endsAt),
            endTouched = true,
            name = r.clientName.orEmpty(),
            people = (r.people ?: 1).toString(),
            phone = phoneDigits(r.phone.orEmpty()),
            note = r.note.orEmpty()
        )
    }
}
