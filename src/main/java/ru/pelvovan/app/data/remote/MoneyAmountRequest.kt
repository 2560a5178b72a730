package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/** Целая сумма + опц. подпись. */
@Serializable
data class MoneyAmountRequest(val amount: Int, val reason: String? = null)
