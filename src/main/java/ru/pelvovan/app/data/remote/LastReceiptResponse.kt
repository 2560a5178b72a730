/*
 * Wraps an optional receipt, which decodes as null when the key is absent or null.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class LastReceiptResponse(
    val receipt: LastReceipt? = null
)
