package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/**
 * Мини-DTO месяца, с которого ребёнок начинает платить.
 */
@Serializable
data class StartPlanMonth(
    val period: String,            // период месяца
    val label: String? = null,     // человеческое название месяца
    val amount: Double? = null,    // сумма за месяц или null
    val basis: String = "full",    // основание; 'before' — см. before
    val why: String? = null,       // пояснение
    val expelled: Boolean = false, // отчислен
    val attended: Boolean = false, // ребёнок посещает бассейн
) {
    /**
     * True only when basis is exactly "before", case-sensitive; the default "full" gives false.
     * Has no backing field, so it is never serialized.
     */
    val before: Boolean get() = basis == "before"
}
