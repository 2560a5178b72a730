package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/** Агрегаты владельца. */
@Serializable
data class OwnerSummary(
    val people: OwnerPeople = OwnerPeople(),
    val money: OwnerMoney = OwnerMoney(),
    val lessons: OwnerLessons = OwnerLessons(),
    val docs: OwnerDocs = OwnerDocs(),
    val coaches: List<CoachLoad> = emptyList(),
)
