package ru.pelvovan.app.ui.admin.sections

import kotlinx.coroutines.flow.update

import ru.pelvovan.app.data.remote.userMessage

// Общий путь сохранения изречения: снимаем занятость, при успехе запоминаем ключ, при ошибке показываем сообщение.
private suspend fun PoolSettingsViewModel.saveSaying(call: suspend () -> String, onDone: () -> Unit) {
    runCatching { call() }.onSuccess { key ->
        _state.update { it.copy(messageBusy = false, messageRequest = key) }
        // onDone runs only on success, after the key is stored.
        onDone()
    }.onFailure { e ->
        val message = e.userMessage().ifBlank { "Не сохранилось — попробуйте ещё раз" }
        _state.update { it.copy(messageBusy = false, messageError = message) }
    }
}
