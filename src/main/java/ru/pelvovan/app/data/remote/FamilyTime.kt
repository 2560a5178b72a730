/*
 * Decodes a FamilyTime record; missing keys take their defaults, so since and medianSeconds stay
 * null and counts start at zero.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FamilyTime(
    val since: String? = null,
    @SerialName("family_days") val familyDays: Int = 0,
    val seconds: Long = 0,
    @SerialName("median_seconds") val medianSeconds: Long? = null,
)
