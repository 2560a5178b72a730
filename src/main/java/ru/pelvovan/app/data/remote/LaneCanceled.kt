/*
 * Serializable result with an ok flag and a days count; fields missing from the JSON decode as
 * true and 0.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class LaneCanceled(
    val ok: Boolean = true,
    val days: Int = 0,
)
