/*
 * Decodes shift status from snake_case JSON; missing keys mean not on shift.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ShiftState(
    @SerialName("on_shift") val onShift: Boolean = false,
    @SerialName("started_at") val startedAt: String? = null,
)
