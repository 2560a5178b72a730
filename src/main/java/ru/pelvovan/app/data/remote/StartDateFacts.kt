/*
 * Decodes start-date facts from JSON, mapping snake_case keys; absent optional fields take their
 * defaults.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * athleteId and range have no defaults, so JSON missing either one fails to decode.
 */
@Serializable
data class StartDateFacts(
    @SerialName("athlete_id") val athleteId: String,
    val child: String = "",
    val date: String? = null,
    @SerialName("month_only") val monthOnly: Boolean = false,
    val range: StartDateRange,
    @SerialName("family_price") val familyPrice: Double? = null,
    val months: List<StartDateMonth> = emptyList(),
)
