/*
 * Serializable transfer entry whose fields all default to null; the serialized key paid_on maps to
 * paidOn.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FirstMonthTransfer(
    @SerialName("paid_on") val paidOn: String? = null,
    val amount: Double? = null,
    val purpose: String? = null,
)
