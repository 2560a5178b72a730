package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/** Тренеры бассейна и справочник специализаций. */
@Serializable
data class PoolCoachesResponse(
    val items: List<PoolCoachRow> = emptyList(),
    val specializations: Map<String, String> = emptyMap(),
)
