/*
 * Defines one serializable cell result whose every property has a default, so JSON missing any key
 * still decodes.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * JSON key own_was fills ownWas; absent ownWas, own or into stay null, while other numbers default
 * to zero.
 */
@Serializable
data class SickCellResult(
    val period: String = "",
    val was: Double = 0.0,
    val amount: Double = 0.0,
    @SerialName("own_was") val ownWas: Double? = null,
    val own: Double? = null,
    val paid: Double = 0.0,
    val changed: Boolean = false,
    val overpay: Double = 0.0,
    val into: SickCellInto? = null,
)
