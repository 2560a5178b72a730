/*
 * Serializable result where every field has a default, so absent keys decode as ok true, added
 * false, change 0.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class CoachPaidResult(val ok: Boolean = true, val added: Boolean = false, val change: Int = 0)
