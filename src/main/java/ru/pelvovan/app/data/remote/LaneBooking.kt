/*
 * Holds one lane booking as decoded by kotlinx.serialization from JSON with snake_case keys mapped
 * through SerialName. Only id has no default, so it must be present; any other absent key falls
 * back to its default value. The raw fields are read directly, and the two derived getters
 * recompute cancellation and periodic state from them on every access.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Бронирование дорожек. */
@Serializable
data class LaneBooking(
    val id: String,
    val title: String = "",
    val discipline: String? = null,
    @SerialName("discipline_title") val disciplineTitle: String? = null,
    @SerialName("lanes_count") val lanesCount: Int = 1,
    val slots: List<LaneSlot> = emptyList(),
    @SerialName("date_from") val dateFrom: String = "",
    @SerialName("date_to") val dateTo: String = "",
    val weekdays: List<Int>? = null,
    @SerialName("coach_id") val coachId: String? = null,
    @SerialName("coach_name") val coachName: String? = null,
    val guests: String? = null,
    @SerialName("guests_count") val guestsCount: Int? = null,
    @SerialName("created_by_name") val createdByName: String? = null,
    @SerialName("canceled_at") val canceledAt: String? = null,
    val groups: List<LaneBookingGroupRef> = emptyList(),
    val athletes: List<LaneBookingKid> = emptyList(),
    val kids: List<LaneBookingKid> = emptyList(),
    @SerialName("kids_text") val kidsText: String? = null,
    @SerialName("lanes_text") val lanesText: String = "",
    @SerialName("when_text") val whenText: String = "",
    @SerialName("next_date") val nextDate: String? = null,
    @SerialName("days_left") val daysLeft: Int = 0,
    @SerialName("days_ahead") val daysAhead: Int = 0,
    @SerialName("can_edit") val canEdit: Boolean = false,
    val days: List<LaneBookingDayRow> = emptyList(),
) {
    /**
     * Only the presence of canceledAt is checked, not its content, so an absent key or JSON null
     * both give false.
     */
    val canceled: Boolean get() = canceledAt != null

    // периодическое: заданы дни недели и конечная дата отличается от начальной
    val period: Boolean get() = weekdays != null && weekdays.isNotEmpty() && dateTo.isNotBlank() && dateTo != dateFrom
}
