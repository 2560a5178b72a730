/*
 * Holds a time range as two strings plus its length in minutes.
 */
package ru.pelvovan.app.ui.admin.sections

data class TimeRow(val from: String, val to: String, val minutes: Int)
