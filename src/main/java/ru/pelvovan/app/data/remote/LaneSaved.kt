/*
 * Decodes a save reply in which only id is required; ok defaults to true, and days and kids
 * default to zero.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class LaneSaved(val ok: Boolean = true, val id: String, val days: Int = 0, val kids: Int = 0)
