/*
 * Holds one absence note decoded by kotlinx.serialization, where every field defaults to null, so
 * a missing key still decodes.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AbsenceNote(
    val by: String? = null,
    @SerialName("by_name") val byName: String? = null,
    val at: String? = null,
    val text: String? = null,
)
