package ru.pelvovan.app.ui.admin.sections

import ru.pelvovan.app.data.remote.SickDecisionsResponse
import ru.pelvovan.app.data.remote.SickGroup

/** Состояние раздела восстановлений по болезни: выбранный период и группа, данные, список групп,
 *  признак загрузки и текст ошибки. */
data class SickRestorationsState(
    val period: String = "year",
    val groupId: String? = null,
    val data: SickDecisionsResponse? = null,
    val groups: List<SickGroup> = emptyList(),
    val loading: Boolean = true,
    val error: String? = null,
)
