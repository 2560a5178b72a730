package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/**
 * Пороги пропусков: `never` (по умолчанию 4) и `streak` (по умолчанию 10).
 */
@Serializable
data class AbsenceThresholds(
    val never: Int = 4,
    val streak: Int = 10,
)
