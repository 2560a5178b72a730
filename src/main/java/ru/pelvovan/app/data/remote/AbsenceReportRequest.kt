package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Сообщить об отсутствии спортсмена. */
@Serializable
data class AbsenceReportRequest(
    @SerialName("athlete_id") val athleteId: String,
    /** Причина. null = не указана. */
    val note: String? = null,
)
