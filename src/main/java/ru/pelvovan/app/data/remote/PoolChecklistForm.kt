/*
 * Serializable checklist form pairing a list of categories with media strings.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class PoolChecklistForm(
    val categories: List<PoolChecklistCategory>,
    val media: List<String>,
)
