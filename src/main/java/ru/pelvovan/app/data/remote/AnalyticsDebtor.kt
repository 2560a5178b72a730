/*
 * Holds one debtor row decoded with kotlinx.serialization; keys missing from the input fall back
 * to these defaults.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The key athlete_id fills athleteId, and amount goes through the MoneyNumber serializer.
 */
@Serializable
data class AnalyticsDebtor(
    @SerialName("athlete_id")
    val athleteId: String = "",
    val athlete: String = "",
    val parent: String? = null,
    val phone: String? = null,
    @Serializable(with = MoneyNumber::class) val amount: Double = 0.0,
    val months: Int = 0,
    val since: String? = null,
)
