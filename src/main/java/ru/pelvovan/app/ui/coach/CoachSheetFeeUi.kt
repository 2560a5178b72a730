package ru.pelvovan.app.ui.coach

import ru.pelvovan.app.data.remote.CoachEvent
import ru.pelvovan.app.data.remote.CoachEventChild

/** UI-состояние взносов тренера. */
data class CoachSheetFeeUi(
    val events: List<CoachEvent> = emptyList(),
    /** Выбранное событие. */
    val event: CoachEvent? = null,
    /** Дети события по строковому ключу. */
    val kids: Map<String, CoachEventChild> = emptyMap(),
    val busy: Boolean = false,
    val message: String? = null,
)
