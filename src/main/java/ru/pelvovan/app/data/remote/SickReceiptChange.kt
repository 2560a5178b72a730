package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/** A receipt change for a period: the previous value and the new amount. */
@Serializable
data class SickReceiptChange(
    val period: String = "",
    val was: Double = 0.0,
    val amount: Double = 0.0,
)
