package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Спортсмен из списка «тихих»: id, имя, телефон и дата последнего визита. */
@Serializable
data class QuietRow(
    @SerialName("athlete_id") val athleteId: String,
    @SerialName("athlete_name") val athleteName: String = "",
    val phone: String = "",
    @SerialName("last_visit") val lastVisit: String? = null,
)
