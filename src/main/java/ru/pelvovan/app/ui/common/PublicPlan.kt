/*
 * Holds one plan decoded with kotlinx.serialization; any missing key takes its default, and the
 * two snake_case keys map to camelCase properties.
 */
package ru.pelvovan.app.ui.common

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The price is kept as a string, and familyPrices stays null when its key is absent.
 */
@Serializable
data class PublicPlan(
    val name: String = "",
    val price: String = "0",
    val lessons: Int = 0,
    @SerialName("weekly_visits") val weeklyVisits: Int = 0,
    @SerialName("family_prices") val familyPrices: List<Double>? = null,
)
