/*
 * Holds the PoolScheduleItem list for one weekday, from value and lane.
 */
package ru.pelvovan.app.ui.admin.sections

import ru.pelvovan.app.data.remote.PoolScheduleItem

internal data class Cell(val weekday: Int, val from: String, val lane: Int, val here: List<PoolScheduleItem>)
