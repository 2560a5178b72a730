package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/** Why we're short of lanes and which hours are affected. */
@Serializable
data class LanesShortDetails(
    val reason: String = "",
    val lanes: Int = 1,
    val short: List<LanesShortHour> = emptyList(),
)
