package ru.pelvovan.app.ui.search

import ru.pelvovan.app.data.remote.SearchAnswer

/**
 * Immutable screen snapshot whose defaults describe an idle, empty search. Per-item flags are id
 * sets, so duplicate ids collapse.
 */
data class SearchState(
    val query: String = "",
    val answer: SearchAnswer? = null,
    val loading: Boolean = false,
    val error: String? = null,
    /** ids whose additional content is currently loading */
    val moreLoading: Set<String> = emptySet(),
    /** ids currently shown expanded */
    val expanded: Set<String> = emptySet(),
    val recent: List<String> = emptyList(),
    val about: String? = null,
    val beforeAbout: SearchAnswer? = null,
    /** ids hidden from view */
    val hidden: Set<String> = emptySet(),
)
