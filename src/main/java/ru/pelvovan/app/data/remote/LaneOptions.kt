package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/**
 * Параметры дорожек. Каждое поле опционально и при отсутствии
 * получает значение по умолчанию.
 */
@Serializable
data class LaneOptions(
    val lanes: Int = 4,
    val disciplines: List<LaneDiscipline> = emptyList(),
    val groups: List<LaneOptionGroup> = emptyList(),
    val coaches: List<LaneOptionCoach> = emptyList(),
    val me: String? = null,
)
