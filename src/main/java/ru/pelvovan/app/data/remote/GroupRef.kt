package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails without "id" or "name"; JSON key "coach_name" maps to coachName.
 */
@Serializable
data class GroupRef(
    val id: String,
    val name: String,
    val discipline: String? = null,
    @SerialName("coach_name") val coachName: String? = null,
)

/** Группа в обращении об отсутствии — та же ссылка на группу. */
typealias AbsenceGroupRef = GroupRef
