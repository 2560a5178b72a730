package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Обёртка ответа: `{ "first_month": {...} }`. */
@Serializable
internal data class FirstMonthEnvelope(
    @SerialName("first_month") val firstMonth: FirstMonthOutcome? = null,
)
