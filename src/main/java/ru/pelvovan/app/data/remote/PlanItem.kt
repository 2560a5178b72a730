/*
 * Holds one plan record for kotlinx.serialization, with SerialName mapping snake_case JSON keys
 * onto the properties.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent keys take defaults, so JSON with only id and name gives an active 30-day plan.
 */
@Serializable
data class PlanItem(
    val id: String,
    val name: String,
    val lessons: Int = 0,
    @SerialName("weekly_visits") val weeklyVisits: Int = 0,
    @SerialName("duration_days") val durationDays: Int = 30,
    val price: String = "0",
    @SerialName("single_price") val singlePrice: String? = null,
    val active: Boolean = true,
    @SerialName("family_prices") val familyPrices: List<Double>? = null,
)
