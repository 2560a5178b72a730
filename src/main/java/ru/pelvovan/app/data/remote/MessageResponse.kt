/*
 * Holds a decoded reply's ok flag and sent count, which default to true and zero when those fields
 * are absent.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class MessageResponse(val ok: Boolean = true, val sent: Int = 0)
