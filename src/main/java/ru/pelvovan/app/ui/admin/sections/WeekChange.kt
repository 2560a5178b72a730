package ru.pelvovan.app.ui.admin.sections

import ru.pelvovan.app.core.design.RowStatus

/** Изменение недели: день, время, группа, текст и причина. */
private data class WeekChange(
    val sessionId: String,   // id сессии
    val date: String,
    val openDate: String,
    val time: String,
    val group: String,
    val text: String,
    val reason: String?,
    val tone: RowStatus,
)
