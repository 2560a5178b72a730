/*
 * Pairs a sauna booking with display text and an optional why.
 */
package ru.pelvovan.app.ui.admin.sections

import ru.pelvovan.app.data.remote.SaunaBooking

data class SaunaContact(val booking: SaunaBooking, val text: String, val why: String?)
