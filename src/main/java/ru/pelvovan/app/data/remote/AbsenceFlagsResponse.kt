/*
 * Decoded response of thresholds and flags; a missing items field becomes an empty list.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class AbsenceFlagsResponse(
    val thresholds: AbsenceThresholds? = null,
    val items: List<AbsenceFlag> = emptyList(),
)
