package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

// === Owner overview summary ===
@Serializable data class Summary(
    val money:   Money,
    val docs:    Docs,
    val people:  People,
    val groups:  List<GroupFill> = emptyList(),
    val lessons: OwnerLessons = OwnerLessons(),
    val coaches: List<CoachLoad> = emptyList(),
)
