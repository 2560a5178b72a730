/*
 * Decodes an events payload whose items field holds the list of event entries.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class EventsResponse(
    val items: List<EventItem>
)
