package ru.pelvovan.app.ui.admin

import ru.pelvovan.app.data.remote.PoolRequest

/** Объект, ради которого спрашиваем про первый заплаченный месяц. */
internal sealed interface FirstMonthTarget {
    /** Одобрить заявку. */
    data class Approve(
        val request: PoolRequest,
        val familyUserId: String? = null,
        val reconsider: Boolean = false,
        val twin: String? = null,
    ) : FirstMonthTarget

    /** Карточка уже существующего ученика. */
    data class Card(
        val athleteId: String,
        val name: String,
        val groups: String?,
        val parent: String?,
    ) : FirstMonthTarget
}
