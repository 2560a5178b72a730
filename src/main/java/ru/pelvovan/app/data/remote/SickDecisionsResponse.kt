/*
 * Holds a decoded payload of period, groups, restorations and an optional queue.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a JSON object missing any of these keys still decodes.
 */
@Serializable
data class SickDecisionsResponse(
    val period: SickDecisionsPeriod = SickDecisionsPeriod(),
    @SerialName("group_id") val groupId: String? = null,
    val groups: List<SickGroup> = emptyList(),
    val restorations: SickRestorations = SickRestorations(),
    val queue: SickQueue? = null,
)
