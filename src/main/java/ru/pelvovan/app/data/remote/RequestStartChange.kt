/*
 * Serializable body holding one nullable start date string under the JSON key start_date.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RequestStartChange(
    @SerialName("start_date") val startDate: String?,
)
