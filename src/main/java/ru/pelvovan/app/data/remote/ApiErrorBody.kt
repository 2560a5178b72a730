/*
 * Decodes an error reply; a missing error field becomes null.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
internal data class ApiErrorBody(
    val error: ApiErrorDetails? = null,
)
