package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/** Тело заявки профиля тренера. */
@Serializable
data class CoachProfileRequest(
    val data: CoachProfileData,
)
