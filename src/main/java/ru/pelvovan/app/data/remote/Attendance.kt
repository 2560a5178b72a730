/*
 * Serializable attendance tallies, where each count defaults to zero when its field is missing
 * from the input.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class Attendance(
    val attended: Int = 0,
    val late: Int = 0,
    val missed: Int = 0,
    val canceled: Int = 0,
)
