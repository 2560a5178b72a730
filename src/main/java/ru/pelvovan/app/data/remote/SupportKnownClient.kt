/*
 * Serializable known client; missing name, role or kids decode as null.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class SupportKnownClient(
    val name: String? = null,
    val role: String? = null,
    val kids: List<SupportKnownKid>? = null,
)
