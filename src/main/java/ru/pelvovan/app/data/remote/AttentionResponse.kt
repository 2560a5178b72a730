/*
 * Serializable pair of overdue and quiet row lists, empty when absent.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class AttentionResponse(
    val overdue: List<OverdueRow> = emptyList(),
    val quiet: List<QuietRow> = emptyList(),
)
