package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Заявка, поданная тренером. Only id is required.
 */
@Serializable
data class CoachRequestItem(
    val id: String,
    val phone: String? = null,
    @SerialName("parent_name") val parentName: String? = null,
    @SerialName("child_last_name") val lastName: String? = null,
    @SerialName("child_first_name") val firstName: String? = null,
    @SerialName("child_middle_name") val middleName: String? = null,
    @SerialName("birth_date") val birthDate: String? = null,
    @SerialName("birth_year") val birthYear: Int? = null,
    @SerialName("group_id") val groupId: String? = null,
    val comment: String? = null,
    @SerialName("start_date") val startDate: String? = null,
    @SerialName("review_note") val reviewNote: String? = null,
)
