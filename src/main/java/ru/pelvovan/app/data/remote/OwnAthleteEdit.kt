package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Правка родителем данных своего спортсмена; null — не менять. */
@Serializable
data class OwnAthleteEdit(
    @SerialName("first_name") val firstName: String? = null,
    @SerialName("last_name") val lastName: String? = null,
    @SerialName("middle_name") val middleName: String? = null,
    @SerialName("birth_year") val birthYear: Int? = null,
    @SerialName("birth_date") val birthDate: String? = null,
)
