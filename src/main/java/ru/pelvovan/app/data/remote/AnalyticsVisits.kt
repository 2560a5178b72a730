/*
 * Serializable visit counts; any count missing from decoded input becomes zero.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class AnalyticsVisits(
    val attended: Int = 0,
    val missed: Int = 0,
    val unmarked: Int = 0,
)
