/*
 * Decodes a FellBack record; a missing lessons key yields 0, while recalcMin and reason stay null.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FellBack(
    val lessons: Int = 0,
    @SerialName("recalc_min") val recalcMin: Int? = null,
    val reason: String? = null,
)
