/*
 * Serializable reply whose absent fields decode as ok true and zero marked.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class HandledResponse(val ok: Boolean = true, val marked: Int = 0)
