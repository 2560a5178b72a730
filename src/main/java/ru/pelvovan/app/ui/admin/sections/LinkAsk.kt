/*
 * Holds a start–end range with a label; it is data only.
 */
package ru.pelvovan.app.ui.admin.sections

internal data class LinkAsk(val start: Int, val end: Int, val label: String)
