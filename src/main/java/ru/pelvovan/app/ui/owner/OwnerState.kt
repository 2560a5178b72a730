package ru.pelvovan.app.ui.owner

import ru.pelvovan.app.data.remote.Group
import ru.pelvovan.app.data.remote.LanesResponse
import ru.pelvovan.app.data.remote.OwnerSummary
import ru.pelvovan.app.data.remote.StaffCoach
import ru.pelvovan.app.data.remote.StaffMember

/**
 * Состояние владельца: сводка, персонал, дорожки и группы, справочник тренеров.
 * [notice] — сообщение об успехе, [roleBusy] — идёт выдача или снятие роли.
 */
data class OwnerState(
    val loading: Boolean = true,
    val summary: OwnerSummary? = null,
    val staff: List<StaffMember> = emptyList(),
    val lanes: LanesResponse? = null,
    val groups: List<Group> = emptyList(),
    val coaches: List<StaffCoach> = emptyList(),
    val roleBusy: Boolean = false,
    val notice: String? = null,
    val error: String? = null,
)
