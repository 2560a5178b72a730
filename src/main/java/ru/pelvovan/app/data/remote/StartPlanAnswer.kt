package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Ответ со стартовым планом: диапазон дат, дни тренировок
 * и сам план (если он есть).
 */
@Serializable
data class StartPlanAnswer(
    val range: StartRange = StartRange(),
    @SerialName("training_days") val trainingDays: Map<String, List<String>> = emptyMap(),
    val plan: StartPlan? = null,
)
