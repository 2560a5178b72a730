package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Спортсмен, пропустивший несколько тренировок подряд. */
@Serializable
data class AnalyticsMissing(
    @SerialName("athlete_id") val athleteId: String = "",
    val athlete: String = "",
    @SerialName("missed_row") val missedRow: Int = 0,
    val since: String? = null,
    val parent: String? = null,
    val phone: String? = null,
    val absence: AnalyticsNote? = null,
    val comment: AnalyticsNote? = null,
)
