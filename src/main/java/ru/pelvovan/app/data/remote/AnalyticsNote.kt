/*
 * Serializable note record whose three text fields are all nullable and default to null when
 * absent from the input.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class AnalyticsNote(
    val note: String? = null,
    val at: String? = null,
    val status: String? = null,
)
