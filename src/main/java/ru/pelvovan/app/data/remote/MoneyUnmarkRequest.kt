package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Снять отметку об оплате спортсмена за месяц. */
@Serializable
data class MoneyUnmarkRequest(
    @SerialName("athlete_id") val athleteId: String,
    val month: String,
)
