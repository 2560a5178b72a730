package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Ответ бэка на выбор типа отсутствия.
 *
 *  - [ok]            — действие применено;
 *  - [outcome]       — итоговый stable-id категории;
 *  - [outcomeTitle]  — серверный заголовок категории;
 *  - [answer]        — серверный текст ответа.
 */
@Serializable
data class AbsenceResolved(
    val ok: Boolean = true,
    val outcome: String? = null,
    @SerialName("outcome_title") val outcomeTitle: String? = null,
    val answer: String? = null,
)
