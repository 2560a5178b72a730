package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Правка группы: назначить тренера. */
@Serializable
data class EditGroupRequest(
    @SerialName("coach_id") val coachId: String? = null,
)
