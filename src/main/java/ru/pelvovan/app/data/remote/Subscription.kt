/*
 * Models a lesson subscription decoded by kotlinx.serialization from snake_case keys; absent
 * weekly visits and status fall back to defaults.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/// Абонемент. status приходит строкой.
@Serializable
data class Subscription(
    val id: String,
    @SerialName("plan_name") val planName: String,
    @SerialName("valid_to") val validTo: String,       // дата окончания
    @SerialName("lessons_total") val lessonsTotal: Int,
    @SerialName("lessons_used") val lessonsUsed: Int,
    @SerialName("weekly_visits") val weeklyVisits: Int = 0,
    val status: String = "active",
) {
    /**
     * Getter-only property with no backing field, so it is not serialized; 10 total and 3 used
     * gives 7, and it goes negative if used exceeds total.
     */
    val lessonsLeft: Int get() = lessonsTotal - lessonsUsed
}
