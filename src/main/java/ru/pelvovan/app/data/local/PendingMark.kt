package ru.pelvovan.app.data.local

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Отметка, не дошедшая до сервера.
 *
 * Ключ — (сессия, ученик), см. [key].
 *
 * [name] и [at] необязательны и по умолчанию пустые.
 *
 * @property sessionId сессия.
 * @property athleteId ученик.
 * @property status что пойдёт серверу.
 * @property lateMinutes опоздание в минутах, может быть null.
 */
@Serializable
data class PendingMark(
    @SerialName("session_id") val sessionId: String,
    @SerialName("athlete_id") val athleteId: String,
    val status: String,
    @SerialName("late_minutes") val lateMinutes: Int? = null,
    val name: String = "",
    val at: String = "",
) {
    /**
     * Only the session and athlete IDs form the key, never status or time; for example, session
     * "s1" and athlete "a7" give "s1|a7".
     */
    val key: String get() = "$sessionId|$athleteId"
}
