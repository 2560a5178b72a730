package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Строка тренера. [personal] — личные данные тренера;
 * [profile] — коуч-профиль, [pending] — ожидающая заявка.
 */
@Serializable
data class PoolCoachRow(
    @SerialName("user_id") val userId: String,
    val name: String = "",
    val phone: String? = null,
    val profile: CoachProfileData? = null,
    @SerialName("profile_updated_at") val profileUpdatedAt: String? = null,
    val pending: CoachProfilePending? = null,
    val personal: CoachPersonal = CoachPersonal(),
)
