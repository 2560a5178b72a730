/*
 * Decodes a support client record in which every field has a default, so absent keys become null
 * or an empty kid list.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SupportClient(
    val name: String? = null,
    val phone: String? = null,
    val role: String? = null,
    val kids: List<SupportKid> = emptyList(),
    val guest: Boolean? = null,
    val contact: String? = null,
    val forwardable: Boolean? = null,
    @SerialName("known_client") val knownClient: SupportKnownClient? = null,
) {
    /**
     * Trims kid names, drops blank ones and joins the rest with ", ", giving null when none
     * remain; names " Ann" and "" give "Ann".
     */
    fun getKidsLine(): String? =
        kids.map { it.name.trim() }
            .filter { it.isNotBlank() }
            .joinToString(", ")
            .ifBlank { null }
}
