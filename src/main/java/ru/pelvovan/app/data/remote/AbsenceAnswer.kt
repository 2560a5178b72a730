package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Ответ об отсутствии. */
@Serializable
data class AbsenceAnswer(
    val id: String = "",
    val at: String? = null,
    val outcome: String? = null,
    @SerialName("outcome_title") val outcomeTitle: String? = null,
    val answer: String? = null,
)
