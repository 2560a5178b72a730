/*
 * Serializable per-period usage counts for families, staff and guests; a group missing from the
 * input decodes to its default instance.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class UsagePeriod(
    val families: UsageCounts = UsageCounts(),
    val staff: UsageCounts = UsageCounts(),
    val guests: GuestCounts = GuestCounts(),
)
