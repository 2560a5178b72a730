package ru.pelvovan.app.ui.admin.sections

import kotlinx.coroutines.flow.update

import ru.pelvovan.app.data.remote.userMessage

/**
 * Общий обработчик мутации: вызвать [block] и при отсутствии ошибки показать [done],
 * перечитать список и ростер [rosterId]; при ошибке — показать её сообщение.
 */
private suspend fun EventsViewModel.performBody(block: suspend () -> Unit, rosterId: String?, done: String?) {
    // Any exception becomes the error text; on success the roster is reloaded only when rosterId
    // is non-null.
    runCatching { block() }
        .onSuccess { _state.update { it.copy(message = done) }; refresh(); rosterId?.let { loadRoster(it) } }
        .onFailure { e -> _state.update { it.copy(error = e.userMessage()) } }
}
