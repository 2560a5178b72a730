package ru.pelvovan.app.ui.coach

import ru.pelvovan.app.data.remote.CoachEvent
import ru.pelvovan.app.data.remote.CoachEventChild

/**
 * Coach events screen state; children and rosterLoading refer to the roster of the open event.
 */
data class CoachEventsUi(
    val events: List<CoachEvent> = emptyList(),
    val loading: Boolean = false,
    /** Открытое событие, для которого загружается состав. */
    val open: CoachEvent? = null,
    val children: List<CoachEventChild> = emptyList(),
    val rosterLoading: Boolean = false,
    val busy: Boolean = false,
    /** Сообщение о результате последнего действия. */
    val message: String? = null,
    val error: String? = null,
)
