/*
 * Serializable reply carrying a revoke count, where any absent field decodes as ok true, zero
 * revoked and a null kind.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class RevokedResponse(val ok: Boolean = true, val revoked: Int = 0, val kind: String? = null)
