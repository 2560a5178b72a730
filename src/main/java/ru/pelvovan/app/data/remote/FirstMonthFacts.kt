/*
 * Holds one decoded record built with kotlinx.serialization, where snake_case keys map to
 * camelCase properties through SerialName and nested lists and objects decode into their own
 * serializable types.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so input that omits any key still decodes, giving null for scalars
 * and nested objects and an empty list or map for collections.
 */
@Serializable
data class FirstMonthFacts(
    @SerialName("athlete_id") val athleteId: String? = null,
    val child: String? = null,
    val parent: String? = null,
    val months: List<FirstMonthPeriod> = emptyList(),
    val current: FirstMonthPeriod? = null,
    @SerialName("school_year") val schoolYear: String? = null,
    @SerialName("school_year_start") val schoolYearStart: String? = null,
    @SerialName("family_price") val familyPrice: Double? = null,
    val half: Double? = null,
    @SerialName("place_word") val placeWord: String? = null,
    val statement: List<FirstMonthTransfer> = emptyList(),
    val existing: List<FirstMonthExisting> = emptyList(),
    val suggest: FirstMonthSuggest? = null,
    @SerialName("start_date") val startDate: String? = null,
    @SerialName("start_range") val startRange: StartRange? = null,
    val plan: StartPlan? = null,
    /** Дни недели со списком времени начала тренировок. */
    @SerialName("training_days") val trainingDays: Map<String, List<String>> = emptyMap(),
    @SerialName("expelled_word") val expelledWord: String? = null,
)
