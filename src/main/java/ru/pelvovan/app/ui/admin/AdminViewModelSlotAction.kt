package ru.pelvovan.app.ui.admin

import kotlinx.coroutines.flow.update
import ru.pelvovan.app.data.remote.userMessage

/**
 * Общее тело действия с тренировкой. После успеха [block] результат сохраняется
 * в состоянии, затем перечитываются список групп и открытая группа. Ошибка
 * загрузки групп не показывается. При ошибке [block] показывается сообщение.
 */
internal suspend fun AdminViewModel.slotActionBody(block: suspend () -> String, groupId: String) {
    // selectedId is saved before the reload, so a failed reload does not undo the selection.
    runCatching { block() }
        .onSuccess { selected ->
            _state.update { it.copy(message = selected) }
            // A failed reload leaves the old groups in place; if groupId is absent from the new
            // list, openGroup stays unchanged.
            runCatching { api.groups().items }.onSuccess { groups ->
                _state.update { s -> s.copy(
                    groups = groups,
                    openGroup = groups.firstOrNull { it.id == groupId } ?: s.openGroup,
                ) }
            }
        }
        .onFailure { e -> _state.update { it.copy(error = e.userMessage()) } }
}
