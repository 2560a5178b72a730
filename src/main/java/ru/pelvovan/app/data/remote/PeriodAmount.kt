package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/** An amount for a single period. */
@Serializable
data class PeriodAmount(val period: String, val amount: Double)
