package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Правка ФИО и года рождения спортсмена. */
@Serializable
data class EditAthleteRequest(
    @SerialName("last_name") val lastName: String? = null,
    @SerialName("first_name") val firstName: String? = null,
    @SerialName("middle_name") val middleName: String? = null,
    @SerialName("birth_year") val birthYear: Int? = null,
)
