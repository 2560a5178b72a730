/*
 * Serializable request body with a required status, while note, resolution and validTo (sent as
 * valid_to) default to null.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ReviewRequest(
    val status: String,
    val note: String? = null,
    @SerialName("valid_to") val validTo: String? = null,
    val resolution: String? = null,
)
