package ru.pelvovan.app.ui.admin.sections

import kotlinx.coroutines.flow.update
import ru.pelvovan.app.data.remote.userMessage

/** Загружает расписание выбранного дня; ответ устаревшего запроса (request != sessionsRequest) отбрасывается. */
internal suspend fun SessionsViewModel.loadSessions(request: Int, day: String) {
    val result = runCatching { api.sessions(day, day, 1).items }
    // Checked after the call returns, so a superseded day's response never touches items, error or
    // loading of the newer request.
    if (request != sessionsRequest) return
    result
        .onSuccess { rows ->
            // revision увеличивается при каждой успешной загрузке
            _state.update { it.copy(items = rows, initialLoad = true, revision = it.revision + 1) }
        }
        .onFailure { e -> _state.update { it.copy(error = e.userMessage()) } }
    // Clears loading after both success and failure.
    _state.update { it.copy(loading = false) }
}
