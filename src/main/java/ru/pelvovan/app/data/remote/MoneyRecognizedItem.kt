/*
 * A kotlinx.serialization record for one recognized money item, mapping snake_case keys to
 * properties, reading both amounts through MoneyNumber and holding nested MoneyRecognizedKid
 * entries.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a missing key decodes to an empty string, zero, null or an
 * empty kids list.
 */
@Serializable
data class MoneyRecognizedItem(
    val id: String = "",
    val time: String = "",
    @Serializable(with = MoneyNumber::class) val amount: Double = 0.0,
    @Serializable(with = MoneyNumber::class) val booked: Double = 0.0,
    @SerialName("paid_on") val paidOn: String? = null,
    @SerialName("statement_day") val statementDay: String? = null,
    val file: String? = null,
    @SerialName("operation_no") val operationNo: String? = null,
    val purpose: String = "",
    val via: String = "",
    @SerialName("via_words") val viaWords: String = "",
    @SerialName("basis_words") val basisWords: String? = null,
    val kids: List<MoneyRecognizedKid> = emptyList(),
)
