/*
 * Serializable wrapper for certificates; a missing items key decodes as an empty list.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class StaffCertificatesResponse(
    val items: List<StaffCertificate> = emptyList()
)
