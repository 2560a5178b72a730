/*
 * Holds the decoded reply to a sauna booking request, where every field has a default.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults let decoding succeed when keys are missing, and snake_case keys map to camelCase
 * fields.
 */
@Serializable
data class SaunaBookResponse(
    val id: String? = null,
    @SerialName("series_id") val seriesId: String? = null,
    val created: Int = 0,
    val skipped: List<String> = emptyList(),
    @SerialName("series_text") val seriesText: String? = null,
)
