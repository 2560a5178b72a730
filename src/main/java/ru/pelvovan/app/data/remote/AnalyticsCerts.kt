/*
 * Serializable summary of cert counts and items, with defaults so fields absent from the JSON
 * still decode.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * missingYoung and missingOld stay null when absent, while the other counts default to zero.
 */
@Serializable
data class AnalyticsCerts(
    val missing: Int = 0,
    @SerialName("missing_young") val missingYoung: Int? = null,
    @SerialName("missing_old") val missingOld: Int? = null,
    val soon: Int = 0,
    val days: Int = 0,
    val items: List<AnalyticsCert> = emptyList(),
)
