/*
 * Serializable list of Certificate items plus optional status fields; any absent or null field
 * decodes to null, which keeps "unknown" separate from false.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CertificatesResponse(
    val items: List<Certificate>,
    @SerialName("cert_required") val certRequired: Boolean? = null,
    val cleared: Boolean? = null,
    @SerialName("health_status") val healthStatus: String? = null,
)
