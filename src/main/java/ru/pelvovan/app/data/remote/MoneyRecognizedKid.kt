package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Распознанный ребёнок: сумма и разбивка по месяцам.
 */
@Serializable
data class MoneyRecognizedKid(
    @SerialName("athlete_id") val athleteId: String = "",
    val name: String = "",
    @SerialName("middle_name") val middleName: String? = null,
    @SerialName("account_no") val accountNo: Int? = null,
    @SerialName("parent_name") val parentName: String? = null,
    @Serializable(with = MoneyNumber::class) val amount: Double = 0.0,
    val from: String? = null,
    val months: List<MoneyRecognizedMonth> = emptyList(),
)
