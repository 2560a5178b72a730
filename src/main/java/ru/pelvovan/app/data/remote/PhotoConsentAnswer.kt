/*
 * Serializable consent result whose absent fields take defaults, so a missing ok reads as true.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class PhotoConsentAnswer(
    val ok: Boolean = true,
    val consent: Boolean = false,
    val updated: Int = 0,
    val items: List<PhotoConsentChild> = emptyList(),
    val message: String? = null,
)
