/*
 * Serializable reply whose absent fields decode as ok true and zero hidden.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class HiddenResponse(val ok: Boolean = true, val hidden: Int = 0)
