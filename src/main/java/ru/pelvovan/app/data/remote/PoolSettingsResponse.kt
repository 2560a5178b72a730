/*
 * Holds the pool settings payload decoded with kotlinx.serialization, with SerialName mapping
 * snake_case JSON keys such as pool_info onto Kotlin properties.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a missing key decodes to a fresh content object, an empty list
 * or map, null water or zero pending profiles; values in updated may also be JSON null.
 */
@Serializable
data class PoolSettingsResponse(
    @SerialName("pool_info")
    val info: PoolInfoContent = PoolInfoContent(),
    @SerialName("pool_timeline")
    val timeline: PoolTimelineContent = PoolTimelineContent(),
    @SerialName("pool_checklist")
    val checklist: PoolChecklistContent = PoolChecklistContent(),
    @SerialName("pool_rules")
    val rules: PoolRulesContent = PoolRulesContent(),
    val updated: Map<String, PoolUpdated?> = emptyMap(),
    val water: PoolWater? = null,
    val directions: List<PoolDirection> = emptyList(),
    val specializations: Map<String, String> = emptyMap(),
    @SerialName("pending_profiles")
    val pendingProfiles: Int = 0,
)
