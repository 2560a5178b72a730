/*
 * Reply to a comment call that kotlinx.serialization can decode; any key missing from the input
 * takes its default.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class CommentResponse(
    val ok: Boolean = true,
    val comment: String? = null,
    val changed: Boolean = false,
    val notified: Boolean = false,
)
