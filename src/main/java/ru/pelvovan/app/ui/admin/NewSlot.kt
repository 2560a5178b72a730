/*
 * Holds one weekly lesson slot; NewGroupForm collects these for its name.
 */
package ru.pelvovan.app.ui.admin

internal data class NewSlot(val weekday: Int, val time: String)
