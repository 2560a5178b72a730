/*
 * Carries a support thread's status details, each optional and null when absent from the payload.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The SerialName annotations map the snake_case JSON keys onto the camelCase properties.
 */
@Serializable
data class SupportThreadStatus(
    val status: String? = null,
    @SerialName("status_at") val statusAt: String? = null,
    @SerialName("taken_by_name") val takenByName: String? = null,
)
