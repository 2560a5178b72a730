/*
 * Serializable group record whose id and name are required; the other fields become null when
 * absent, and the coach and start-date fields read snake_case JSON keys.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CardGroup(
    val id: String,
    val name: String,
    val discipline: String? = null,
    @SerialName("coach_name")
    val coachName: String? = null,
    @SerialName("coach_short")
    val coachShort: String? = null,
    // Дата начала занятий группы.
    @SerialName("started_on")
    val startedOn: String? = null,
)
