/*
 * Holds pool details decoded with kotlinx.serialization: address, map link, phones, schedules,
 * basin size figures, a description, media and vk/ok links.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so JSON missing any key still decodes; size figures stay null when
 * absent, strings and lists fall back to empty, and snake_case keys map through SerialName.
 */
@Serializable
data class PoolInfoContent(
    val address: String = "",
    @SerialName("map_url") val mapUrl: String = "",
    val phones: List<PoolPhone> = emptyList(),
    val schedule: List<PoolScheduleRow> = emptyList(),
    @SerialName("office_schedule") val officeSchedule: List<PoolScheduleRow> = emptyList(),
    @SerialName("schedule_note") val scheduleNote: String = "",
    @SerialName("length_m") val lengthM: Double? = null,
    val lanes: Double? = null,
    @SerialName("free_swim_per_lane") val freeSwimPerLane: Double? = null,
    @SerialName("depth_from_m") val depthFromM: Double? = null,
    @SerialName("depth_to_m") val depthToM: Double? = null,
    val about: String = "",
    val media: List<PoolMediaItem> = emptyList(),
    @SerialName("vk_url") val vkUrl: String = "",
    @SerialName("ok_url") val okUrl: String = "",
)
