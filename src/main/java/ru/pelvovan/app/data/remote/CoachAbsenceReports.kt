/*
 * Serializable report list plus optional counts; missing fields decode as empty, null and true.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class CoachAbsenceReports(
    val items: List<CoachAbsenceReport> = emptyList(),
    val counts: CoachAbsenceCounts? = null,
    val ready: Boolean = true,
)
