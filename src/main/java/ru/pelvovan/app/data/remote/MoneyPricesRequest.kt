package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/** Тело запроса со списком цен. */
@Serializable
data class MoneyPricesRequest(val prices: List<Int>)
