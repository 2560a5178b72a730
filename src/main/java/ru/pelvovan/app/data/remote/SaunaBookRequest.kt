/*
 * Holds a sauna booking as a kotlinx.serialization payload, mapping the room, start time and
 * skip-busy fields to snake_case keys.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The nullable fields default to null, so callers may leave out contact details, repeat settings
 * and skipBusy; whether they are written depends on the Json encodeDefaults setting.
 */
@Serializable
data class SaunaBookRequest(
    @SerialName("room_id") val roomId: String,
    val day: String,
    @SerialName("time_from") val timeFrom: String,
    val hours: Int,
    val adults: Int,
    val kids: Int,
    val name: String,
    val phone: String? = null,
    val email: String? = null,
    val comment: String? = null,
    val repeat: SaunaRepeat? = null,
    @SerialName("skip_busy") val skipBusy: Boolean? = null,
)
