package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/** Месяц ("YYYY-MM"). */
@Serializable
data class MoneyMonthRequest(val month: String)
