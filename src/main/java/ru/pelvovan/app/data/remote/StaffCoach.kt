package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Тренер в справочнике персонала: [scheduleMark] — заданный шифр, [mark] — действующий. */
@Serializable
data class StaffCoach(
    val id: String,
    val name: String = "",
    val active: Boolean = true,
    @SerialName("schedule_mark") val scheduleMark: String? = null,
    val mark: String? = null,
)
