/*
 * Decoded search reply with the query, optional role, too-short flag, hit groups and answer cards;
 * any field absent from the JSON takes its default.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SearchAnswer(
    val q: String = "",
    val role: String? = null,
    @SerialName("too_short") val tooShort: Boolean = false,
    val groups: List<SearchHitGroup> = emptyList(),
    val answers: List<AnswerCard> = emptyList(),
)
