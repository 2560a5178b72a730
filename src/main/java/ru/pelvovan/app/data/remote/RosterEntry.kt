package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One row of a lesson roster: the booking, its attendance state and the
 *  athlete's details. */
@Serializable
data class RosterEntry(
    @SerialName("booking_id") val bookingId: String,
    val kind: String,
    val status: String,
    @SerialName("warned_at") val warnedAt: String? = null,
    @SerialName("warn_reason") val warnReason: String? = null,
    @SerialName("late_minutes") val lateMinutes: Int? = null,
    @SerialName("coach_comment") val coachComment: String? = null,
    @SerialName("athlete_id") val athleteId: String,
    val name: String,
    @SerialName("middle_name") val middleName: String? = null,
    val birthday: Boolean = false,
    @SerialName("contact_phone") val contactPhone: String? = null,
    @SerialName("home_group") val homeGroup: String? = null,
    /** Certificate coverage: expiry date plus whether one is required and
     *  whether the athlete is cleared; null when unknown. */
    @SerialName("cert_valid_to") val certValidTo: String? = null,
    @SerialName("cert_required") val certRequired: Boolean? = null,
    val cleared: Boolean? = null,
    @SerialName("health_status") val healthStatus: String? = null,
    /** Awards given to this athlete; empty when none were sent. */
    val awards: List<AwardGiven> = emptyList(),
    @SerialName("left_group") val leftGroup: Boolean = false,
    @SerialName("left_on") val leftOn: String? = null,
    @SerialName("photo_consent") val photoConsent: Boolean? = null,
    /** True when the athlete has no booking for this lesson. */
    @SerialName("not_booked") val notBooked: Boolean = false,
    @SerialName("pay_status")
    val payStatus: String? = null,
) {
    // Built from the first and middle name — see kidFullName.
    val fullName: String get() = kidFullName(name, middleName)
}
