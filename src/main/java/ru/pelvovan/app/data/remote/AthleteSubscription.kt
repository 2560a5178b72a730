/*
 * Holds one athlete's subscription as decoded from JSON with kotlinx.serialization, mapping
 * snake_case keys onto properties and filling absent fields from defaults.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Subscription summary for an athlete. */
@Serializable
data class AthleteSubscription(
    val id: String,
    val status: String = "active",
    @SerialName("valid_from") val validFrom: String? = null,
    @SerialName("valid_to") val validTo: String? = null,
    @SerialName("lessons_total") val lessonsTotal: Int = 0,
    @SerialName("lessons_used") val lessonsUsed: Int = 0,
    val price: String? = null,
    @SerialName("plan_name") val planName: String? = null,
    @SerialName("weekly_visits") val weeklyVisits: Int = 0,
    val paid: String? = null,
) {
    /**
     * Recomputed on every read and clamped at zero, so over-used lessons never show as negative:
     * total 10 and used 12 give 0, not -2.
     */
    val lessonsLeft: Int get() = (lessonsTotal - lessonsUsed).coerceAtLeast(0)
}
