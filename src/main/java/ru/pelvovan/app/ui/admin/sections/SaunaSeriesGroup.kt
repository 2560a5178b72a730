package ru.pelvovan.app.ui.admin.sections

import ru.pelvovan.app.data.remote.SaunaBooking

/**
 * The visits of one booking series, grouped under the series [id].
 */
private data class SaunaSeriesGroup(val id: String, val visits: List<SaunaBooking>)
