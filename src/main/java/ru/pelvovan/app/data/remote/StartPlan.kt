package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** План старта: дата начала, подпись, признак начала, цена и помесячная разбивка. */
@Serializable
data class StartPlan(
    val start: String,
    @SerialName("start_label") val startLabel: String? = null,
    val started: Boolean = false,
    val price: Double? = null,
    val months: List<StartPlanMonth> = emptyList(),
)
