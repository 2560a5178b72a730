/*
 * Serializable save-request body in which data is required and updatedAt, sent under the key
 * updated_at, may be left null.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DocumentsSaveRequest(
    val data: Map<String, String>,
    @SerialName("updated_at") val updatedAt: String? = null,
)
