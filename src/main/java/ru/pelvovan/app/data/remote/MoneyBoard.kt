/*
 * Groups a required matrix with an optional unmatched list, plan and recognized result.
 */
package ru.pelvovan.app.data.remote

data class MoneyBoard(
    val matrix: MoneyMatrix,
    val unmatched: List<MoneyUnmatched> = emptyList(),
    val plan: PlanItem? = null,
    val recognized: MoneyRecognized? = null,
)
