package ru.pelvovan.app.data.local

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ru.pelvovan.app.data.remote.Session

/**
 * Сериализуемый срез состояния смены.
 */
@Serializable
data class ShiftSnapshot(
    @SerialName("saved_at") val savedAt: String,
    val sessions: List<Session> = emptyList(),
    val rosters: Map<String, RosterSnapshot> = emptyMap(),
)
