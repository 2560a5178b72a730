package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/** Решение по коуч-профилю: [data] — профиль, [note] — примечание. */
@Serializable
data class PoolCoachDecision(
    val data: CoachProfileData? = null,
    val note: String? = null,
)
