package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// ---------------------------------------------------------------------------
// Документы: сколько сертификатов и заявок ждёт решения + проблемные.
// ---------------------------------------------------------------------------

@Serializable
data class OwnerDocs(
    @SerialName("certs_pending") val certsPending: Int = 0,
    @SerialName("requests_pending") val requestsPending: Int = 0,
    @SerialName("cert_expired") val certExpired: Int = 0,
    @SerialName("docs_missing") val docsMissing: Int = 0,
)
