/*
 * Decodes a reply carrying an integer deleted count, which becomes zero when the field is absent.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class SaunaPurgeResponse(val deleted: Int = 0)
