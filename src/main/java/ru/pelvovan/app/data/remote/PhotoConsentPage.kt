/*
 * Serialized page of consent rows with totals; missing fields decode to an empty list and default
 * totals.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class PhotoConsentPage(
    val items: List<PhotoConsentRow> = emptyList(),
    val totals: PhotoConsentTotals = PhotoConsentTotals(),
)
