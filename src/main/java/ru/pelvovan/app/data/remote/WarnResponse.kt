/*
 * Serializable reply with a required ok flag, a returned_to_balance flag that is false when
 * absent, and an optional rule.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class WarnResponse(
    val ok: Boolean,
    @SerialName("returned_to_balance") val returnedToBalance: Boolean = false,
    val rule: String? = null,
)
