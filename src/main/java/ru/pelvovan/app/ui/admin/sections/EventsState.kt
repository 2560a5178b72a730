package ru.pelvovan.app.ui.admin.sections

import ru.pelvovan.app.core.design.ViewedFile
import ru.pelvovan.app.data.remote.EventMember
import ru.pelvovan.app.data.remote.StaffEvent

/** UI-состояние экрана «Мероприятия». */
data class EventsState(
    val loading: Boolean = true,
    /** Обложка выбранного для создания мероприятия файла. */
    val cover: EventCover? = null,
    val items: List<StaffEvent> = emptyList(),
    /** Раскрытое мероприятие (ростер открыт). */
    val open: StaffEvent? = null,
    val members: List<EventMember> = emptyList(),
    val rosterLoading: Boolean = false,
    /** Выбранное для просмотра вложение мероприятия. */
    val viewing: ViewedFile? = null,
    val message: String? = null,
    val error: String? = null,
)
