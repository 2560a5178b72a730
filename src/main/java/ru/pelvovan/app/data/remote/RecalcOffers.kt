/*
 * Holds a recalculation offers payload decoded with kotlinx.serialization, mapping snake_case JSON
 * keys to Kotlin properties.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so missing keys decode as null or as an empty items list.
 */
@Serializable
data class RecalcOffers(
    @SerialName("sick_rules") val sickRules: Int? = null,
    val items: List<RecalcOffer> = emptyList(),
    // Стоимость тарифа.
    @SerialName("plan_price") val planPrice: Double? = null,
    // Название тарифа.
    @SerialName("plan_name") val planName: String? = null,
)
