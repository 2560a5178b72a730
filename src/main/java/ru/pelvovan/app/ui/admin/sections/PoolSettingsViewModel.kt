package ru.pelvovan.app.ui.admin.sections

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.PoolChecklistForm
import ru.pelvovan.app.data.remote.PoolInfoForm
import ru.pelvovan.app.data.remote.PoolTimelineForm
import ru.pelvovan.app.data.remote.poolSettings
import ru.pelvovan.app.data.remote.savePoolChecklist
import ru.pelvovan.app.data.remote.savePoolInfo
import ru.pelvovan.app.data.remote.savePoolTimeline
import ru.pelvovan.app.data.remote.userMessage

/** «Настройки бассейна»: загрузка настроек и сохранение секций. */
class PoolSettingsViewModel(
    private val api: ApiService,
) : ViewModel() {

    private val _state = MutableStateFlow(PoolSettingsState())
    val state: StateFlow<PoolSettingsState> = _state.asStateFlow()

    //  ─── фото бассейна ───
    private val thumbsAsked = mutableSetOf<String>()
    private var previewRequest = 0
    private var articleRequest = 0
    private var articleDoneRequest = 0
    private var articleWanted: String? = null
    private var directionDoneRequest = 0
    private var uploadRequest = 0

    //  ─── загрузка настроек ───
    private var loadRequest = 0

    fun load() {
        // Each call takes a new number; a response whose number is no longer the latest is
        // dropped, so only the newest load changes the state.
        val request = ++loadRequest
        _state.update { it.copy(loading = true) }
        viewModelScope.launch {
            runCatching { api.poolSettings() }.onSuccess { loaded ->
                if (request != loadRequest) return@launch
                val media = loaded.info.media + loaded.timeline.media + loaded.checklist.media +
                    loaded.rules.media + loaded.directions.flatMap { it.media }
                // Mime types are merged into the existing map, so ids from earlier loads stay and
                // repeated ids take the newest value.
                _state.update {
                    it.copy(
                        loading = false, loaded = loaded, loadError = null,
                        media = it.media + media.associate { m -> m.id to m.mime },
                    )
                }
                directionThumbs(loaded.directions)
            }.onFailure { e ->
                if (request != loadRequest) return@launch
                val msg = e.userMessage()
                _state.update {
                    // настроек ещё не было — блок ошибки; уже были — сообщение поверх экрана
                    if (it.loaded == null) {
                        it.copy(loading = false, loadError = msg.ifBlank { "Нет ответа" })
                    } else {
                        // After a successful load, a failure with a blank text shows no message
                        // and leaves the loaded settings on screen.
                        it.copy(loading = false, message = msg.takeIf { s -> s.isNotBlank() }
                            ?.let { s -> "Не обновилось: $s" })
                    }
                }
            }
        }
    }

    fun clearMessage() = _state.update { it.copy(message = null) }

    //  ─── раскрытие карточек ───
    fun clearError() = _state.update { it.copy(error = null) }

    /**
     * The page request stays set until pageOpened() clears it.
     */
    fun openPage(page: SettingsPage) = _state.update { it.copy(openPage = page) }

    /** Страница открыта — запрос на открытие сбрасывается. */
    fun pageOpened() = _state.update { it.copy(openPage = null) }

    //  ─── сохранение ───
    private fun save(
        done: String,
        onDone: () -> Unit,
        waitUpload: Boolean = true,
        call: suspend () -> Unit,
    ) = saveSaying(onDone, waitUpload) { call(); done }

    /** [call] возвращает итоговое сообщение. */
    private fun saveSaying(
        onDone: () -> Unit,
        waitUpload: Boolean = true,
        call: suspend () -> String,
    ) {
        // A second save while one is in flight is ignored without any message.
        if (_state.value.saving) return
        // пока грузится файл, сохранять нельзя
        if (waitUpload && _state.value.uploading) {
            // Callers passing waitUpload = false skip this check.
            _state.update { it.copy(error = "Дождитесь, пока загрузится файл, — потом сохраните") }
            return
        }
        _state.update { it.copy(saving = true, saveNotice = null, error = null) }
        viewModelScope.launch {
            // load() starts its own coroutine, so this success does not wait for the reload. A
            // later reload failure can replace the saved message. dirty is cleared only here; on
            // failure it stays set.
            kotlin.runCatching { call() }.onSuccess { doneMessage ->
                _state.update { it.copy(saving = false, message = doneMessage, error = null, dirty = false) }
                onDone()
            }.onFailure { e ->
                _state.update { it.copy(saving = false, message = e.userMessage()) }
            }
        }
    }

    //  ─── по разделам ───
    fun saveInfo(form: PoolInfoForm, onDone: () -> Unit) =
        save("«О бассейне» сохранено", onDone) { api.savePoolInfo(form); load() }

    fun saveTimeline(form: PoolTimelineForm, onDone: () -> Unit) =
        save("«Как проходят тренировки» сохранено", onDone) {
            api.savePoolTimeline(form); load()
        }

    fun saveChecklist(value: PoolChecklistForm, onDone: () -> Unit) =
        save("«Что взять с собой» сохранено", onDone) {
            api.savePoolChecklist(value); load()
        }

}
