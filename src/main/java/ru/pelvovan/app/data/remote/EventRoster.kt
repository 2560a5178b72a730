package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/**
 * Roster of an event: the event itself and its members.
 */
@Serializable
data class EventRoster(
    val event: StaffEvent? = null,
    val items: List<EventMember> = emptyList(),
)
