/*
 * Nomination listing with its candidates; only nomination is required, and any missing field takes
 * its default.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The two title fields are read from snake_case keys through SerialName.
 */
@Serializable
data class CandidateList(
    val nomination: String,
    val title: String = "",
    val about: String? = null,
    val rule: String = "",
    @SerialName("rule_title") val ruleTitle: String? = null,
    @SerialName("metric_title") val metricTitle: String? = null,
    val candidates: List<HallCandidate> = emptyList(),
)
