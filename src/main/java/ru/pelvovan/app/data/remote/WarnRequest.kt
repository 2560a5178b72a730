/*
 * Serializable request body with a required kind and optional minutes and reason, both null by
 * default.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class WarnRequest(
    val kind: String,
    val minutes: Int? = null,
    val reason: String? = null,
)
