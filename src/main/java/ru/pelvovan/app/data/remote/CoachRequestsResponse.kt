/*
 * Serializable pairing of a coach request item list with per-status counts; missing fields become
 * an empty list and all-zero counts.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class CoachRequestsResponse(
    val items: List<CoachRequestItem> = emptyList(),
    val counts: CoachRequestCounts = CoachRequestCounts(),
)
