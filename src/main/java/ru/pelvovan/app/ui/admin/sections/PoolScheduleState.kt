package ru.pelvovan.app.ui.admin.sections

import ru.pelvovan.app.core.design.ViewedFile
import ru.pelvovan.app.data.remote.Group
import ru.pelvovan.app.data.remote.PoolScheduleItem
import ru.pelvovan.app.data.remote.StaffMember

/**
 * Состояние раздела расписания бассейна.
 */
data class PoolScheduleState(
    val loading: Boolean = true,
    val loaded: Boolean = false,
    val items: List<PoolScheduleItem> = emptyList(),
    val lanes: Int = 4,
    val groups: List<Group> = emptyList(),
    val coaches: List<StaffMember> = emptyList(),
    val groupsFailed: Boolean = false,
    val coachesFailed: Boolean = false,
    /** Выбранный день недели, по умолчанию сегодняшний. */
    val weekday: Int = todayWeekday(),
    val pdf: ViewedFile? = null,
    val message: String? = null,
    val error: String? = null,
)
