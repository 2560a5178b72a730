package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Counters of the sick-certificate queue. */
@Serializable
data class SickQueue(
    val certificates: Int = 0,
    val lessons: Int = 0,
    @SerialName("recalc_only") val recalcOnly: Int = 0,
    val kids: Int = 0,
)
