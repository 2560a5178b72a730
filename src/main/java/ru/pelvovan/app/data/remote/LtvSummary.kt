package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Агрегаты LTV. `avg_ltv` — средний LTV клиента, `avg_lifetime_months` —
 * средняя «жизнь» клиента в месяцах, `clients` — число клиентов.
 */
@Serializable
data class LtvSummary(
    @SerialName("avg_ltv") val avgLtv: String? = null,
    @SerialName("avg_lifetime_months") val avgLifetimeMonths: String? = null,
    val clients: Int = 0,
)
