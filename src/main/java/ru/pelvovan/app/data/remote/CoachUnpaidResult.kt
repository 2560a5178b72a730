/*
 * Serializable result with an ok flag and two change amounts; missing keys decode as true and
 * zero.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CoachUnpaidResult(
    val ok: Boolean = true,
    @SerialName("change_back") val changeBack: Int = 0,
    @SerialName("change_kept") val changeKept: Int = 0,
)
