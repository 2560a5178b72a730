package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Решение по переплате. */
@Serializable
data class MoneyOverpayDecision(
    @SerialName("athlete_id") val athleteId: String,
    val period: String,
    val kind: String,
    @Serializable(with = MoneyNumber::class) val amount: Double,
    @SerialName("target_period") val targetPeriod: String? = null,
)
