/*
 * Holds a decoded payment estimate, with money fields parsed through the MoneyNumber serializer;
 * every field has a default, so keys missing from the input decode as zero, empty or false.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * JSON keys are the property names, except for the four snake_case names set with SerialName.
 */
@Serializable
data class MoneyExpected(
    @Serializable(with = MoneyNumber::class) val price: Double = 0.0,
    @Serializable(with = MoneyNumber::class) val base: Double = 0.0,
    @Serializable(with = MoneyNumber::class) val first: Double = 0.0,
    @SerialName("family_index") val familyIndex: Int = 0,
    @SerialName("family_before") val familyBefore: List<String> = emptyList(),
    @SerialName("lessons_left") val lessonsLeft: Int = 0,
    @SerialName("lessons_total") val lessonsTotal: Int = 0,
    @Serializable(with = MoneyNumber::class) val discount: Double = 0.0,
    @SerialName("discount_change") @Serializable(with = MoneyNumber::class) val discountChange: Double = 0.0,
    val fixed: Boolean = false,
)
