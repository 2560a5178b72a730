package ru.pelvovan.app.ui.admin.sections

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.CoachPersonalRequest
import ru.pelvovan.app.data.remote.CoachProfileData
import ru.pelvovan.app.data.remote.PoolCoachDecision
import ru.pelvovan.app.data.remote.approveCoachProfile
import ru.pelvovan.app.data.remote.poolClosures
import ru.pelvovan.app.data.remote.poolCoaches
import ru.pelvovan.app.data.remote.rejectCoachProfile
import ru.pelvovan.app.data.remote.savePoolCoachPersonal
import ru.pelvovan.app.data.remote.userMessage

class PoolSettingsViewModel : ViewModel() {
    private val api: ApiService = PoolApiClient.api
    private val _state = MutableStateFlow(PoolSettingsState())
    val state: StateFlow<PoolSettingsState> = _state

    /** «Личные тренировки» для конкретного тренера. После сохранения обновляем список тренеров. */
    fun saveCoachPersonal(userId: String, body: CoachPersonalRequest) = saveSaying(onDone = {}, waitUpload = false) {
        // The message is built from what the server returned, not from the request body, so a link
        // the server dropped reads as removed.
        val p = savePoolCoachPersonal(api, userId, body).personal
        // The coach list is reloaded so it shows the server's saved values.
        takeCoaches(poolCoaches(api))
        // Сообщение зависит от того, что просили поменять и что в итоге сохранил сервер.
        when {
            // Branches are checked in order, so when the request sets both maxUrl and url, only
            // the MAX message is shown.
            body.maxUrl != null && p.maxUrl != null -> "Ссылка на MAX сохранена — на сайте есть «Написать»"
            body.maxUrl != null -> "Ссылка на MAX убрана — кнопки «Написать» на сайте нет"
            body.url != null && p.url != null -> "Ссылка на запись сохранена"
            body.url != null -> "Ссылка убрана — кнопки на сайте нет"
            p.enabled -> "Отмечено: ведёт персональные тренировки"
            else -> "Галка «персональные тренировки» снята"
        }
    }

    /** Одобрение анкеты тренера. [data] — правки анкеты, если они есть; после решения обновляем
     *  список тренеров. */
    fun approveCoach(requestId: String, data: CoachProfileData?, onDone: () -> Unit) = save(
        if (data != null) "Анкета одобрена с правками" else "Анкета одобрена", onDone = onDone,
    ) {
        // A null data still sends a decision, meaning approval with no edits.
        approveCoachProfile(api, requestId, PoolCoachDecision(data))
        takeCoaches(poolCoaches(api))
    }
    fun rejectCoach(requestId: String, note: String, onDone: () -> Unit) = save("Анкета возвращена тренеру", onDone, false) {
        rejectCoachProfile(api, requestId, note)
        takeCoaches(poolCoaches(api))
    }

    /** Загрузка закрытий. */
    fun loadClosures() {
        viewModelScope.launch {
            // A successful load clears any earlier error.
            runCatching { poolClosures(api) }.onSuccess { r ->
                _state.update { it.copy(closures = r, closuresError = null) }
            }.onFailure { e ->
                // Если данные уже загружены, свежая ошибка не должна поменять пользователю экран.
                val msg = e.userMessage().ifBlank { "Нет ответа" }
                _state.update { if (it.closures == null) it.copy(closuresError = msg) else it }
            }
        }
    }
}
