/*
 * Serializable response with nomination items and rules; either list decodes empty when missing.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class NominationsResponse(
    val items: List<Nomination> = emptyList(),
    val rules: List<NominationRule> = emptyList(),
)
