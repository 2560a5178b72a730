package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/**
 * Отметка: время `at` и список изменений по месяцам `months`.
 */
@Serializable
data class RecalcReceiptsMark(
    val at: String? = null,
    val months: List<SickReceiptChange> = emptyList(),
)
