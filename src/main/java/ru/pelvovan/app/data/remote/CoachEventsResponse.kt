/*
 * Holds a serializable list of coach events; a missing items field decodes as an empty list.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class CoachEventsResponse(
    val items: List<CoachEvent> = emptyList(),
)
