package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Запись долга на отработку.
 *
 * При [untilExpel] дедлайн — момент отчисления из школы («до отчисления»).
 * Иначе — конкретная дата [expiresOn].
 */
@Serializable
data class MakeupCredit(
    val id: String,
    @SerialName("expires_on") val expiresOn: String,
    @SerialName("missed_at") val missedAt: String? = null,
    @SerialName("missed_group") val missedGroup: String? = null,
    @SerialName("until_expel") val untilExpel: Boolean = false,
) {
    /** Отображаемый дедлайн: дата или null (читать как «до отчисления»). */
    val deadline: String? get() = if (untilExpel) null else expiresOn
}
