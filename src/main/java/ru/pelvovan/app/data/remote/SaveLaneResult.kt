package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Итог сохранения брони дорожек. */
@Serializable
data class SaveLaneResult(
    @SerialName("checks_added") val checksAdded: Int = 0,
    @SerialName("checks_mine") val checksMine: Int = 0,
    @SerialName("guests_applied") val guestsApplied: Boolean = false,
    val propagation: List<LanePropagation> = emptyList(),
    @SerialName("booking_id") val bookingId: String? = null,
)
