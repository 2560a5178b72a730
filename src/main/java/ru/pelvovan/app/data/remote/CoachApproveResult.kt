package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Результат одобрения спортсмена тренером.
 *
 * Все поля необязательны: отсутствующие в ответе поля получают
 * значения по умолчанию.
 */
@Serializable
data class CoachApproveResult(
    @SerialName("athlete_id") val athleteId: String? = null,
    @SerialName("user_id") val userId: String? = null,
    @SerialName("family_created") val familyCreated: Boolean = false,
    @SerialName("family_chosen") val familyChosen: Boolean = false,
    val group: String? = null,
    val password: String? = null,
    @SerialName("parent_phone") val parentPhone: String? = null,
    @SerialName("parent_name") val parentName: String? = null,
)
