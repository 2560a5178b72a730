/*
 * Holds a request total plus per-kind counts read from the by_kind key; absent fields default to
 * zero or an empty list.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AnalyticsRequests(
    val total: Int = 0,
    @SerialName("by_kind") val byKind: List<AnalyticsKindCount> = emptyList(),
)
