package ru.pelvovan.app.ui.admin.sections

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
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.userMessage

/**
 * Настройки водоёма.
 */
class PoolSettingsViewModel(
    private val api: ApiService,
) : ViewModel() {

    private var uploadRequest = 0

    private val _state = MutableStateFlow(PoolSettingsState())
    val state: StateFlow<PoolSettingsState> = _state.asStateFlow()

    /**
     * id файлов, за миниатюрой которых уже ходили. При сбое загрузки
     * id отсюда убирается, чтобы следующий вызов попросил файл снова.
     */
    private val thumbsAsked = mutableSetOf<String>()

    fun uploadPhoto(picked: PickedFile, slot: String) {
        // Only one upload runs at a time; a call made while one is in progress is dropped without
        // any message.
        if (_state.value.uploading) return
        // Each upload gets its own number, stored in PoolUpload, so uploadTaken clears only the
        // result it was given and never a newer one.
        val request = ++uploadRequest
        _state.update { it.copy(uploading = true, uploadSlot = slot, errorMessage = null) }
        viewModelScope.launch {
            try {
                // Чтение файла — в Default, не в главном потоке.
                val original = withContext(Dispatchers.Default) {
                    readPickedFile(picked)
                }
                // Проверка — по MIME выбранного файла, до загрузки.
                // Параметры после «;» (charset) — не тип, их отрезаем.
                if (original.mime.substringBefore(';').trim()
                        .lowercase() !in PHOTO_MIMES
                ) {
                    throw PhotoRefusal()
                }
                val file = api.uploadFile(
                    file = original,
                    purpose = "other",
                )
                // Сверяем и MIME из ответа сервера; пустой тип не
                // проверяем. Параметры после «;» отрезаем и тут.
                val mime = file.mime
                    ?.substringBefore(';')?.trim()?.lowercase()
                // A missing server MIME passes, so the local check alone decides.
                if (mime != null && mime !in PHOTO_MIMES) {
                    throw PhotoRefusal()
                }
                // Миниатюра — из того же файла, без второго скачивания.
                val thumb = withContext(Dispatchers.Default) {
                    makeThumbnail(original)
                }
                file.id to thumb
            } catch (t: Throwable) {
                val message =
                    if (t is PhotoRefusal) "Для сайта подходит фото JPEG или PNG"
                    else userMessage(t)
                _state.update {
                    it.copy(
                        uploading = false,
                        errorMessage = message,
                    )
                }
                // Leaves the coroutine so the let below runs only when the whole try block
                // succeeded.
                return@launch
            }.let { (id, thumb) ->
                // Свежую миниатюру сохраняем в кэш и помечаем id как
                // «попытка сделана».
                thumbsAsked.add(id)
                // A null thumbnail marks the id failed, and since the id is already in
                // thumbsAsked, loadThumb will not fetch it again.
                _state.update {
                    it.copy(
                        uploading = false,
                        uploaded = PoolUpload(request, id, slot),
                        thumbs = if (thumb != null) it.thumbs + (id to thumb)
                                 else it.thumbs,
                        thumbsFailed = if (thumb != null) it.thumbsFailed - id
                                       else it.thumbsFailed + id,
                    )
                }
            }
        }
    }

    /**
     * Загрузка медиаблока (фото/видео). Лимит количества проверяется
     * здесь, до начала загрузки.
     */
    fun uploadMedia(picked: PickedFile, have: Int, slot: String) {
        if (_state.value.uploading) return
        // have is the current count, so with 10 items already present the upload is refused;
        // uploading stays false and no request number is used.
        if (have >= 10) {
            _state.update {
                it.copy(uploadSlot = slot,
                    errorMessage = "Фото и видео — не больше 10")
            }
            return
        }
        val request = ++uploadRequest
        _state.update { it.copy(uploading = true, uploadSlot = slot, errorMessage = null) }
        viewModelScope.launch { processMediaUpload(picked, request, slot) }
    }

    /** Результат загрузки с номером [request] забран UI — сбрасываем его. */
    fun uploadTaken(request: Int) {
        _state.update {
            // Leaves the state unchanged when a newer upload has replaced the result.
            if (it.uploaded?.request == request) it.copy(uploaded = null) else it
        }
    }

    fun loadThumb(id: String) {
        // add returns false when the id is already there, so each id is fetched at most once until
        // a failure removes it.
        if (!thumbsAsked.add(id)) return
        viewModelScope.launch {
            runCatching {
                val bytes = api.fileBytes(id).first
                // Декод — в Default, не в Main.
                withContext(Dispatchers.Default) { decodeThumbnail(bytes) }
            }.onSuccess { img ->
                // Битую миниатюру тоже запоминаем как «не вышло».
                _state.update {
                    // A null decode stays in thumbsAsked, so unlike a thrown error it is never
                    // retried.
                    if (img != null) it.copy(thumbs = it.thumbs + (id to img))
                    else it.copy(thumbsFailed = it.thumbsFailed + id)
                }
            }.onFailure {
                // Помечаем id как «не вышло», но убираем его из thumbsAsked —
                // чтобы следующий вызов попросил файл ещё раз.
                thumbsAsked.remove(id)
                _state.update { s -> s.copy(thumbsFailed = s.thumbsFailed + id) }
            }
        }
    }
}
