/*
 * One day's usage by group; day is required, and missing families or staff decode as zeros.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class UsageDay(
    val day: String,
    val families: UsageCounts = UsageCounts(),
    val staff: UsageCounts = UsageCounts(),
    val guests: GuestCounts = GuestCounts(),
)
