/*
 * Sauna cost breakdown read with kotlinx.serialization: missing amounts become null, and a missing
 * prepay_paid becomes false.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SaunaCost(
    val total: Double? = null,
    val prepay: Double? = null,
    @SerialName("prepay_paid") val prepayPaid: Boolean = false,
    @SerialName("on_site") val onSite: Double? = null,
)
