/*
 * Decodes a season label with its candidate lists; missing keys fall back to empty values.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class CandidatesResponse(
    val season: String = "",
    val items: List<CandidateList> = emptyList(),
)
