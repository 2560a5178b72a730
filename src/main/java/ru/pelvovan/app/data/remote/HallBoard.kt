package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/**
 * Доска почёта: титулы за сезон, список сезонов и номинации.
 */
@Serializable
data class HallBoard(
    val season: String = "",
    val items: List<HallTitle> = emptyList(),
    val seasons: List<String> = emptyList(),
    val nominations: List<Nomination> = emptyList(),
)
