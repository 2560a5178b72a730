/*
 * Holds one sauna booking in serialized form. SerialName maps snake_case keys such as room_id and
 * time_from onto Kotlin properties, and the cost comes as a nested SaunaCost.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a payload that omits a key still decodes: text falls back to an
 * empty string, hours to 1, people to 0, and nullable fields to null.
 */
@Serializable
data class SaunaBooking(
    val id: String = "",
    @SerialName("room_id") val roomId: String? = null,
    @SerialName("room_title") val roomTitle: String = "",
    val day: String = "",
    @SerialName("time_from") val timeFrom: String = "",
    val hours: Int = 1,
    val people: Int = 0,
    val adults: Int? = null,
    val kids: Int? = null,
    val name: String = "",
    val phone: String? = null,
    val email: String? = null,
    val comment: String? = null,
    val status: String = "",
    val source: String? = null,
    @SerialName("staff_note") val staffNote: String? = null,
    @SerialName("guest_note") val guestNote: String? = null,
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("decided_by") val decidedBy: String? = null,
    @SerialName("series_id") val seriesId: String? = null,
    @SerialName("series_text") val seriesText: String? = null,
    val cost: SaunaCost? = null,
    @SerialName("prepay_message") val prepayMessage: String? = null,
)
