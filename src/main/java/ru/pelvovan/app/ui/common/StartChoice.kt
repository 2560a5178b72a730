package ru.pelvovan.app.ui.common

import ru.pelvovan.app.data.remote.StartPlanAnswer

/**
 * Выбранная пикером дата старта и план к ней.
 */
data class StartChoice(
    val date: String = "",
    val answer: StartPlanAnswer? = null,
    val loading: Boolean = false,
    val error: String? = null,
    val unsupported: Boolean = false,
) {
    // Дата для отправки: только непустая, с полученным планом и при поддержке плана сервером.
    val toSend: String?
        get() = if (date.isBlank() || answer == null || unsupported) null else date
    // Без группы или без поддержки плана выбор даты не требуется.
    fun readyFor(groupId: String?): Boolean =
        groupId == null || unsupported || toSend != null
}
