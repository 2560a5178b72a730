/*
 * Holds the sauna booking form's field values with defaults; counts and times stay as strings, and
 * only hours is an Int.
 */
package ru.pelvovan.app.ui.admin.sections

data class SaunaForm(
    val roomId: String = "",
    val day: String = "",
    val timeFrom: String = "18:00",
    val hours: Int = 2,
    val adults: String = "2",
    val kids: String = "0",
    val name: String = "",
    val phone: String = "",
    val email: String = "",
    val comment: String = "",
    val every: String = "",
    val until: String = "",
    val weekdays: Set<Int> = emptySet(),
    val again: Boolean = false,
)
