package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Как бронь легла на день: [rosterConflict] — участники уже записаны в состав дня. */
@Serializable
data class LanePropagation(
    @SerialName("roster_conflict") val rosterConflict: Boolean = false,
)
