/*
 * Holds decoded staff events; an absent items key decodes to an empty list.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class StaffEventsResponse(
    val items: List<StaffEvent> = emptyList()
)
