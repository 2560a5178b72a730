package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/**
 * Absent keys decode as zero counts, a 0.0 amount and no debtors.
 */
@Serializable
data class AnalyticsDebt(
    /** Сколько семей с задолженностью. */
    val families: Int = 0,
    /** Число спортсменов в этих семьях. */
    val athletes: Int = 0,
    /** Сумма долга; читается и пишется через MoneyNumber. */
    @Serializable(with = MoneyNumber::class) val amount: Double = 0.0,
    /** Должники. */
    val items: List<AnalyticsDebtor> = emptyList(),
)
