/*
 * Decoded JSON reply where absent keys yield ok true and removed 0.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class RemovedResponse(val ok: Boolean = true, val removed: Int = 0)
