package ru.pelvovan.app.ui.coach

import ru.pelvovan.app.data.remote.CoachCalendarOverview

/** Состояние календаря тренера: загрузка, обзор, ссылка и сообщение о последнем действии. */
data class CoachCalendarState(
    val loading: Boolean = false,
    val failed: Boolean = false,
    val data: CoachCalendarOverview? = null,
    val url: String = "",
    val busy: Boolean = false,
    val message: String? = null,
)
