package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/** Одно совпадение в результатах поиска. */
@Serializable
data class SearchHit(
    val id: String = "",
    val title: String = "",
    val subtitle: String? = null,
    val hint: String? = null,
    val phone: String? = null,
    val score: Double = 0.0,
    val target: SearchTarget = SearchTarget(),
)
