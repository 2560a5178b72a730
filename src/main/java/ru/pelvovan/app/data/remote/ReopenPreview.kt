package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Server-side preview of a reopen: the current status, a short `resolution` line
 * and a per-line breakdown, shown before the reopen is confirmed.
 */
@Serializable
data class ReopenPreview(
    val id: String = "",
    @SerialName("athlete_name") val athleteName: String? = null,
    val status: String = "",
    val resolution: String? = null,
    /** Period label. */
    val period: String = "",
    /** Per-line breakdown of the preview. */
    val lines: List<String> = emptyList(),
    /** Reopen message details, if any (see [ReopenMessage]). */
    val message: ReopenMessage? = null,
)
