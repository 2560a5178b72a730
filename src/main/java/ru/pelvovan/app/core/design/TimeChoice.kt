/*
 * Turns a saved time string into a 24-hour TimePickerState and formats picker values back into
 * zero-padded HH:mm text.
 */
package ru.pelvovan.app.core.design

import androidx.compose.material3.TimePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable

/** Состояние времени по сохранённой строке «HH:mm» (или запасной строке / 16:00). */
@Composable
fun rememberTimeChoice(
    initial: String?,
    fallback: String,
): TimePickerState {
    // Tries initial, then fallback, then 16:00. A string is rejected if it is blank, lacks a colon
    // or is out of range.
    val time = initial.parseTime()
        ?: fallback.parseTime()
        ?: (16 to 0)
    return rememberTimePickerState(
        initialHour = time.first,
        initialMinute = time.second,
        is24Hour = true,
    )
}

fun TimePickerState.asText(): String = timeText(hour, minute)

fun timeText(hour: Int, minute: Int): String =
    "${if (hour < 10) "0" else ""}$hour:${if (minute < 10) "0" else ""}$minute"

private fun String?.parseTime(): Pair<Int, Int>? {
    if (isNullOrBlank()) return null
    // Only the first two characters after the colon count, so "9:305" reads as 9:30.
    val (h, m) = split(":").let { if (it.size < 2) return null else it[0].toIntOrNull() to it[1].take(2).toIntOrNull() }
    val hour = h ?: return null
    val minute = m ?: return null
    if (hour !in 0..23 || minute !in 0..59) return null
    return hour to minute
}
