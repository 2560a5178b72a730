package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Справочная информация бассейна. */
@Serializable
data class PoolInfoForm(
    val address: String,
    @SerialName("map_url") val mapUrl: String,
    val phones: List<PoolPhone>,
    val schedule: List<PoolScheduleRow>,
    @SerialName("office_schedule") val officeSchedule: List<PoolScheduleRow>,
    @SerialName("schedule_note") val scheduleNote: String,
    @SerialName("length_m") val lengthM: String,
    val lanes: String,
    @SerialName("free_swim_per_lane") val freeSwimPerLane: String,
    @SerialName("depth_from_m") val depthFromM: String,
    @SerialName("depth_to_m") val depthToM: String,
    val about: String,
    val media: List<String>,
    @SerialName("vk_url") val vkUrl: String,
    @SerialName("ok_url") val okUrl: String,
)
