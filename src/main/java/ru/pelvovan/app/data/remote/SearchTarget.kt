package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Куда ведёт результат поиска.
 */
@Serializable
data class SearchTarget(
    val kind: String = "",
    val id: String? = null,
    val tab: String? = null,
    val part: String? = null,
    val url: String? = null,
    val q: String? = null,
    @SerialName("athlete_id") val athleteId: String? = null,
    @SerialName("athlete_ids") val athleteIds: List<String> = emptyList(),
    @SerialName("parent_id") val parentId: String? = null,
    @SerialName("group_id") val groupId: String? = null,
    val guest: Boolean = false,
    val action: String? = null,
    val about: String? = null,
    val name: String? = null,
)
