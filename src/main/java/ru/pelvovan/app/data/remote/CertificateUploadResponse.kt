/*
 * Serializable upload reply holding an id; duplicate becomes false when that field is absent.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class CertificateUploadResponse(
    val id: String,
    val duplicate: Boolean = false,
)
