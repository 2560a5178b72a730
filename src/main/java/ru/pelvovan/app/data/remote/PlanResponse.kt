/*
 * Decodes a plan reply into its slot items plus optional weekly limit and used counts.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing weekly_limit key leaves weeklyLimit null, and a missing weekly_used key gives 0.
 */
@Serializable
data class PlanResponse(
    val items: List<PlanSlot>,
    @SerialName("weekly_limit") val weeklyLimit: Int? = null,
    @SerialName("weekly_used") val weeklyUsed: Int = 0,
)
