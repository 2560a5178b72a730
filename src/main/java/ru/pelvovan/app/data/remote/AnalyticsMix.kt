/*
 * Holds one month's analytics split by direction and by age, plus totals.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so absent keys decode to empty values.
 */
@Serializable
data class AnalyticsMix(
    val month: String = "",
    val directions: List<AnalyticsMixRow> = emptyList(),
    val ages: List<AnalyticsMixRow> = emptyList(),
    val totals: AnalyticsMixTotals = AnalyticsMixTotals(),
)
