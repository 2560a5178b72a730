/*
 * Holds one athlete's card decoded by kotlinx.serialization, in which only the athlete field must
 * be present.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing keys fall back to empty lists, a default Attendance or null, and sickMakeup is read from
 * the snake_case key sick_makeup.
 */
@Serializable
data class AthleteCard(
    val athlete: CardAthlete,
    val groups: List<CardGroup> = emptyList(),
    val subscriptions: List<CardSubscription> = emptyList(),
    val certificates: List<Certificate> = emptyList(),
    val attendance: Attendance = Attendance(),
    val months: List<ClientMonth> = emptyList(),
    val parent: FamilyMember? = null,
    val family: List<FamilyMember> = emptyList(),
    @SerialName("sick_makeup") val sickMakeup: SickMakeup? = null,
)
