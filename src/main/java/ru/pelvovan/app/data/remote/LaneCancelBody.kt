/*
 * Serializable request body with an optional day_id and reason, both null unless set.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LaneCancelBody(
    @SerialName("day_id") val dayId: String? = null,
    val reason: String? = null,
)
