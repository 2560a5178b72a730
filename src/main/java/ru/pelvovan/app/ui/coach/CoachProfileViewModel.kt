/*
 * Holds the coach's profile screen state in one StateFlow and changes it only through
 * copy-on-update. Server work runs in viewModelScope coroutines: loadProfile fills the form, then
 * loadPhoto fetches the current photo; addPhoto, submit and the personal and over-busy saves each
 * write their result back. Each operation has its own busy flag (uploading, sending,
 * personalSaving, overBusySaving), and a call is ignored while its flag is set. Local edits set
 * dirty flags, which a fresh load or a successful save clears.
 */
package ru.pelvovan.app.ui.coach

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.pelvovan.app.PickedFile
import ru.pelvovan.app.decodeImage
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.CoachPersonalRequest
import ru.pelvovan.app.data.remote.CoachProfileData
import ru.pelvovan.app.data.remote.myCoachProfile
import ru.pelvovan.app.data.remote.filledEducation
import ru.pelvovan.app.data.remote.saveMyCoachPersonal
import ru.pelvovan.app.data.remote.setCoachOverBusy
import ru.pelvovan.app.data.remote.submitCoachProfile
import ru.pelvovan.app.data.remote.userMessage

/**
 * Профиль и анкета тренера: подача анкеты на согласование, правки, замена / удаление фото,
 * запись на персональные тренировки, ссылка на MAX и тренировки поверх занятости.
 */
class CoachProfileViewModel(private val api: ApiService) : ViewModel() {

    /**
     * Single source of truth for the screen; every mutation goes through update, so concurrent
     * coroutine writes never lose each other's fields.
     */
    private val _state = MutableStateFlow(CoachProfileState())
    val state: StateFlow<CoachProfileState> = _state.asStateFlow()

    fun load() {
        // Each call takes a new token; loadProfile drops any response whose token is no longer the
        // latest, so only the newest of overlapping loads lands.
        val request = ++loadRequest
        _state.update { it.copy(loading = true, failed = false) }
        viewModelScope.launch { loadProfile(request) }
    }

    /** Локальная правка полей анкеты (из редактора). */
    fun edit(change: (CoachProfileData) -> CoachProfileData) {
        // update may retry its lambda under contention, so change can run more than once and must
        // have no side effects of its own.
        _state.update { it.copy(form = change(it.form), dirty = true, error = null) }
    }

    /**
     * Замена/добавление фото: читаем файл, грузим на сервер; в анкете хранится только
     * получившийся attachmentId. Образ для отрисовки строим из локального файла — без отдельного
     * [loadPhoto]-запроса. Не JPEG/PNG — показываем отказ.
     */
    fun addPhoto(picked: PickedFile) {
        // A second pick while an upload is running is ignored rather than queued.
        if (_state.value.uploading) return
        _state.update { it.copy(uploading = true, error = null) }
        viewModelScope.launch {
            runCatching {
                val file = picked
                // Normalises the picked file's type before the check, e.g. "Image/PNG; q=1"
                // becomes "image/png".
                val mime = file.mime.substringBefore(';').trim().lowercase()
                // Клиентская проверка: для анкеты подходит только JPEG или PNG.
                if (mime !in PHOTO_MIMES) throw PhotoRefusal()
                // Only files that passed the local type check reach the server.
                val uploaded = api.uploadFile(file, "other")
                // Сервер мог вернуть другой тип — перепроверяем его ответ.
                if (uploaded.mime?.substringBefore(';')?.trim()?.lowercase()?.let { it in PHOTO_MIMES } == false) {
                    throw PhotoRefusal()
                }
                // Decoding runs off the main thread; a null result is kept and later shown as a
                // broken photo rather than failing the upload.
                val bytes = withContext(Dispatchers.Default) { decodeImage(file.bytes) }
                // The pair lets onSuccess set both the attachment id and the preview in one state
                // update.
                uploaded.id to bytes
            }.onSuccess { (id, bytes) ->
                _state.update { current ->
                    current.copy(
                        form = current.form.copy(photoAttachmentId = id),
                        dirty = true,
                        uploading = false,
                        photo = bytes,
                        photoFor = id,
                        photoFailed = bytes == null,
                    )
                }
            }.onFailure { e ->
                val msg = if (e is PhotoRefusal) {
                    "Для анкеты подходит фото JPEG или PNG"
                } else {
                    // Any other failure, whether upload, network or decode, shows the shared user
                    // message instead of the format refusal.
                    e.userMessage()
                }
                _state.update { it.copy(uploading = false, error = msg) }
            }
        }
    }

    /** Убрать фото из анкеты. */
    fun removePhoto() {
        // Only the local form changes; the server learns of the removal when the form is next
        // submitted.
        _state.update {
            it.copy(
                form = it.form.copy(photoAttachmentId = null),
                dirty = true,
                photo = null,
                photoFor = null,
                photoFailed = false,
            )
        }
    }

    /**
     * Read and incremented only from load and loadProfile, which both run on the main-dispatched
     * viewModelScope.
     */
    private var loadRequest = 0

    /**
     * The request token is compared inside both callbacks, after the network call, so a reload
     * started mid-flight discards this result.
     */
    private suspend fun loadProfile(request: Int) {
        // runCatching turns any exception from the call into the failure branch.
        runCatching { api.myCoachProfile() }
            .onSuccess { profile ->
                if (request != loadRequest) return // устаревший ответ (перезагрузили заново)
                _state.update {
                    it.copy(
                        loading = false,
                        loaded = profile,
                        form = profile.draft,
                        dirty = false,
                        failed = false,
                        // Анкета свежая с сервера — мини-образ подтянет [loadPhoto].
                        photo = null,
                        photoFor = null,
                        photoFailed = false,
                        personalUrl = profile.personal.url ?: "",
                        personalUrlDirty = false,
                        maxUrl = profile.personal.maxUrl ?: "",
                        maxUrlDirty = false,
                    )
                }
                // photoFor was just reset to null, so loadPhoto fetches whenever the server draft
                // carries a photo id.
                loadPhoto()
            }
            .onFailure { e ->
                if (request != loadRequest) return
                // Clearing loaded and dirty leaves the form as it was, but the screen treats the
                // profile as failed until the next load.
                _state.update { it.copy(loading = false, loaded = null, failed = true, error = e.userMessage(), dirty = false) }
            }
    }

    /**
     * Подтягивает мини-образ текущего серверного фото анкеты. Если фото уже показано
     * для этого [CoachProfileData.photoAttachmentId], повторно не грузим. Неразбираемый
     * ответ или ошибка отмечаются как битое фото.
     */
    private fun loadPhoto() {
        // No photo id in the form means nothing to fetch.
        val id = _state.value.form.photoAttachmentId ?: return
        // Skips the fetch when the preview for this id is already in state, e.g. right after
        // addPhoto set photoFor to the uploaded id.
        if (_state.value.photoFor == id) return
        viewModelScope.launch {
            runCatching {
                // Only the first element of the returned pair, the raw bytes, is used.
                val fetched = api.fileBytes(id).first
                withContext(Dispatchers.Default) { decodeImage(fetched) }
            }
                .onSuccess { bytes ->
                    _state.update {
                        // Фото заменили, пока этот запрос ещё летел, — отбрасываем.
                        if (it.form.photoAttachmentId != id) it
                        else it.copy(photo = bytes, photoFor = id, photoFailed = bytes == null)
                    }
                }
                .onFailure {
                    // Recording photoFor on failure stops a repeated loadPhoto from refetching the
                    // same broken id.
                    _state.update { current ->
                        if (current.form.photoAttachmentId != id) current
                        else current.copy(photoFor = id, photoFailed = true)
                    }
                }
        }
    }

    /** Подать анкету администратору на согласование. */
    fun submit() {
        val state = _state.value
        // Blocking during an upload keeps the form from being sent with the previous photo id.
        if (state.sending || state.uploading) return
        // Нормализуем поля перед отправкой: обрезаем пробелы, пустую дату убираем,
        // из образования оставляем заполненные записи.
        val data = state.form.copy(
            fullName = state.form.fullName.trim(),
            birthDate = state.form.birthDate?.takeIf { it.isNotBlank() },
            title = state.form.title.trim(),
            motto = state.form.motto.trim(),
            education = state.form.education.filledEducation(),
        )
        // The check runs on the trimmed name, so a name of only spaces is refused without a
        // request.
        if (data.fullName.isEmpty()) {
            _state.update { it.copy(error = "Укажите ФИО") }
            return
        }
        // The normalised copy goes only to the server; the on-screen form keeps the untrimmed text
        // until the reload replaces it.
        _state.update { it.copy(sending = true, error = null) }
        viewModelScope.launch {
            runCatching { api.submitCoachProfile(data) }
                .onSuccess {
                    // On success the message is kept, and the following load() overwrites the form
                    // with the server draft, so it shows the fresh approval status.
                    _state.update {
                        it.copy(
                            dirty = false,
                            sending = false,
                            message = "Анкета отправлена администратору на согласование",
                        )
                    }
                    // Освежаем статус согласования на экране.
                    load()
                }
                .onFailure { e ->
                    _state.update { it.copy(sending = false, error = e.userMessage().ifBlank { "Не отправилось — попробуйте ещё раз" }) }
                }
        }
    }

    /**
     * The screen calls this after showing a message so the same text is not shown again.
     */
    fun clearMessage() {
        _state.update { it.copy(message = null) }
    }

    /** Локальная правка поля ссылки на запись (сохраняется отдельно через [savePersonal]). */
    fun editPersonalUrl(value: String) {
        // Input is capped at 2000 characters; a 2500-character paste keeps the first 2000.
        _state.update { it.copy(personalUrl = value.take(2000), personalUrlDirty = true) }
    }

    /** Локальная правка поля ссылки на MAX (сохраняется отдельно через [saveMaxUrl]). */
    fun editMaxUrl(value: String) {
        _state.update { it.copy(maxUrl = value.take(2000), maxUrlDirty = true) }
    }

    /**
     * Сохранить свою ссылку на MAX. Пустое значение убирает её. Пока идёт сохранение
     * ([CoachProfileState.personalSaving]), повторно не шлём.
     */
    fun saveMaxUrl() {
        val state = _state.value
        // Shares personalSaving with savePersonal, so either save blocks the other until it
        // finishes.
        if (state.personalSaving) return
        _state.update { it.copy(personalSaving = true) }
        viewModelScope.launch {
            // Uses the snapshot taken before the launch; trimming means a value of only spaces is
            // sent as empty, which clears the link.
            runCatching { api.saveMyCoachPersonal(CoachPersonalRequest(maxUrl = state.maxUrl.trim())) }
                .onSuccess { saved ->
                    _state.update { current ->
                        current.copy(
                            personalSaving = false,
                            loaded = current.loaded?.copy(personal = saved.personal),
                            maxUrl = saved.personal.maxUrl ?: "",
                            maxUrlDirty = false,
                            message = when {
                                // The text follows what the server stored, not what was typed.
                                saved.personal.maxUrl != null -> "Ссылка на MAX сохранена — на сайте есть «Написать в Max»"
                                else -> "Ссылка на MAX убрана — кнопки «Написать в Max» на сайте нет"
                            },
                        )
                    }
                }
                .onFailure { e ->
                    _state.update {
                        // Failures go to message, not error, so they appear as a one-off notice
                        // rather than a form error.
                        it.copy(
                            personalSaving = false,
                            message = e.userMessage().ifBlank { "Не сохранилось — попробуйте ещё раз" },
                        )
                    }
                }
        }
    }

    /**
     * Сохранить блок «Персональные тренировки»: флаг [enabled] и/или ссылку ([withUrl]).
     * Пока запрос [CoachProfileState.personalSaving], повторно не шлём.
     */
    fun savePersonal(enabled: Boolean? = null, withUrl: Boolean = false) {
        val state = _state.value
        // One personal save at a time; a second tap while saving does nothing.
        if (state.personalSaving) return
        // With withUrl false the url is sent as null, and enabled stays null unless the caller
        // passes it.
        val request = CoachPersonalRequest(enabled = enabled, url = if (withUrl) state.personalUrl.trim() else null)
        _state.update { it.copy(personalSaving = true) }
        viewModelScope.launch {
            runCatching { api.saveMyCoachPersonal(request) }
                .onSuccess { saved ->
                    _state.update { current ->
                        current.copy(
                            personalSaving = false,
                            loaded = current.loaded?.copy(personal = saved.personal),
                            // Сохраняли только флаг — не затираем несохранённую правку ссылки.
                            personalUrl = when {
                                // When the link was saved the server's value replaces the field;
                                // otherwise a pending local edit (personalUrlDirty) survives a
                                // flag-only save.
                                withUrl -> saved.personal.url ?: ""
                                current.personalUrlDirty -> current.personalUrl
                                else -> saved.personal.url ?: ""
                            },
                            personalUrlDirty = if (withUrl) false else current.personalUrlDirty,
                            message = when {
                                // The link branches come first, so saving a link with the flag
                                // reports on the link only.
                                withUrl && saved.personal.url != null -> "Ссылка на запись сохранена"
                                withUrl -> "Ссылка убрана — кнопки на сайте нет"
                                saved.personal.enabled -> "Отмечено: веду персональные тренировки"
                                else -> "Галка «персональные тренировки» снята"
                            },
                        )
                    }
                }
                .onFailure { e ->
                    _state.update { it.copy(personalSaving = false, message = e.userMessage().ifBlank { "Не сохранилось — попробуйте ещё раз" }) }
                }
        }
    }

    /**
     * Выключатель «ставить тренировки поверх занятости» (см. [CoachProfileState.overview]).
     * Ответ сервера и есть актуальное значение — берём его, а не [allow]. Повторные тапы до
     * конца текущего сохранения не шлём ([CoachProfileState.overBusySaving]).
     */
    fun setOverBusy(allow: Boolean) {
        // Repeat taps are dropped until the current save ends.
        if (_state.value.overBusySaving) return
        _state.update { it.copy(overBusySaving = true) }
        viewModelScope.launch {
            // The response replaces calendar wholesale, so the switch shows the server's value
            // even if it differs from allow.
            runCatching { api.setCoachOverBusy(allow) }
                .onSuccess { saved ->
                    _state.update { current ->
                        current.copy(
                            overBusySaving = false,
                            calendar = saved,
                            message = when {
                                // e.g. if allow was true but the server returns allowOverBusy
                                // false, the second message is shown.
                                saved.allowOverBusy -> "Бассейн может ставить тренировки поверх вашей занятости"
                                else -> "Бассейн не будет ставить тренировки на ваши занятые часы"
                            },
                        )
                    }
                }
                .onFailure { e ->
                    _state.update {
                        it.copy(
                            overBusySaving = false,
                            message = e.userMessage().ifBlank { "Не сохранилось — попробуйте ещё раз" },
                        )
                    }
                }
        }
    }
}
