/*
 * Kotlinx-serializable payload that holds one required status string.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class SupportStatusRequest(
    val status: String,
)
