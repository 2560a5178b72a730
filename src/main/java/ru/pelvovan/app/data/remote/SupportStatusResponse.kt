/*
 * Kotlinx-serializable status reply where a missing ok decodes as true and a missing status as
 * null.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class SupportStatusResponse(
    val ok: Boolean = true,
    val status: String? = null,
)
