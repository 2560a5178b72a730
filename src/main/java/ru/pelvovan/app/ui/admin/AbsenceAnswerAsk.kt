package ru.pelvovan.app.ui.admin

import ru.pelvovan.app.data.remote.PoolRequest

/** Ответ на заявку: исход и, при необходимости, группа для перевода. */
data class AbsenceAnswerAsk(
    val request: PoolRequest,
    val outcome: String,
    val toGroup: String? = null,
)
