package ru.pelvovan.app.data.local

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ru.pelvovan.app.data.remote.SessionDetails

/**
 * Сохранённый состав дня и время сохранения.
 *
 * @property savedAt момент сохранения.
 * @property details состав дня.
 */
@Serializable
data class RosterSnapshot(
    @SerialName("saved_at") val savedAt: String,
    val details: SessionDetails,
)
