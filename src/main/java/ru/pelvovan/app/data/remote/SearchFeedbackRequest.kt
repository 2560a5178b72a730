package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/**
 * Property names become the JSON keys, so renaming one changes the request body.
 */
@Serializable
data class SearchFeedbackRequest(
    val intent: String,
    /** "acted" | "not_it" — see [SEARCH_ACTED] / [SEARCH_NOT_IT]. */
    val outcome: String,
)
