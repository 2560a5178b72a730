package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Ответ на «сообщить отсутствие». */
@Serializable
data class AbsenceReportSent(
    val id: String = "",
    val status: String? = null,
    val already: Boolean = false,
    @SerialName("by_me") val byMe: Boolean = true,
    val reason: String? = null,
)
