package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/** Мероприятие и связанный с ним список детей. */
@Serializable
data class CoachEventRoster(
    val event: CoachEvent? = null,
    val items: List<CoachEventChild> = emptyList(),
)
