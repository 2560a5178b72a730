/*
 * Drives the staff news section: it loads the news list from ApiService, runs publish, unpublish
 * and delete actions, and manages one editor draft with photo upload, reordering and thumbnails,
 * all exposed as a single StateFlow of NewsState. Every change goes through _state.update, so the
 * UI always reads one snapshot. Three guards protect async results: generation drops stale list
 * loads, a fresh session number per opened editor stops late uploads, thumbnails and saves from
 * touching a different draft, and thumbsJob is cancelled when the editor closes or reloads
 * thumbnails. Successful actions and saves call refresh to reload the list.
 */
package ru.pelvovan.app.ui.admin.sections

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.pelvovan.app.PickedFile
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.NewsCreateRequest
import ru.pelvovan.app.data.remote.NewsEditRequest
import ru.pelvovan.app.data.remote.NewsItem
import ru.pelvovan.app.data.remote.UploadedFile
import ru.pelvovan.app.data.remote.createNews
import ru.pelvovan.app.data.remote.deleteNews
import ru.pelvovan.app.data.remote.editNews
import ru.pelvovan.app.data.remote.publishNews
import ru.pelvovan.app.data.remote.staffNews
import ru.pelvovan.app.data.remote.unpublishNews
import ru.pelvovan.app.data.remote.userMessage
import ru.pelvovan.app.decodeThumbnail
import ru.pelvovan.app.shrinkImage

/**
 * Состояние раздела «Новости»: список, редактор, загрузка фото и миниатюры.
 */
class NewsViewModel(private val api: ApiService) : ViewModel() {
    /**
     * The single source of UI state; coroutines change it only through update, so concurrent
     * results build on the current value instead of overwriting it with a stale copy.
     */
    private val _state = MutableStateFlow(NewsState())
    val state: StateFlow<NewsState> = _state.asStateFlow()

    /**
     * Incremented by each refresh; a response is applied only if its captured value still equals
     * this.
     */
    private var generation = 0
    /**
     * Stamped into each new NewsDraft; async work captures it at start and compares it later to
     * detect that the editor was closed or reopened.
     */
    private var sessions = 0L
    /**
     * Kept so that a later loadThumbs call or closeEditor can cancel the running thumbnail loader.
     */
    private var thumbsJob: Job? = null

    init {
        // The list starts loading as soon as the view model is created.
        refresh()
    }

    /**
     * Подтянуть список новостей. Ответ устаревшей загрузки отбрасывается.
     */
    fun refresh() {
        // Example: calls 1 and 2 overlap; if response 1 arrives after call 2 started, gen is 1 but
        // generation is 2, so it is dropped and loading stays true until response 2 lands.
        val gen = ++generation
        _state.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            runCatching { api.staffNews().items }
                .onSuccess { items ->
                    if (gen != generation) return@launch // уже запущена более новая загрузка
                    _state.update { it.copy(loading = false, items = items) }
                }.onFailure { t ->
                    if (gen != generation) return@launch
                    val msg = t.userMessage()
                    _state.update {
                        // A full-screen error is set only when no list has been loaded yet.
                        if (it.items.isEmpty()) {
                            it.copy(loading = false, error = msg)
                        } else {
                            // список уже есть — оставляем его и сообщаем об ошибке
                            it.copy(loading = false, message = "Список не обновился: $msg")
                        }
                    }
                }
        }
    }

    fun clearMessage() {
        // Clears the one-off text that actions, uploads and saves put into message.
        _state.update { it.copy(message = null) }
    }

    fun showMessage(text: String) {
        _state.update { it.copy(message = text) }
    }

    // ── Нажатия на карточках ──────────────────────────────────────────────────

    fun publish(id: String) {
        // All three card actions go through act, which ignores them while busy and reloads the
        // list on success.
        act("Опубликована — уже на сайте") { api.publishNews(id) }
    }

    fun unpublish(id: String) {
        act("Снята с сайта, лежит в черновиках") { api.unpublishNews(id) }
    }

    fun delete(id: String) {
        act("Новость удалена") { api.deleteNews(id) }
    }

    // ── Редактор ──────────────────────────────────────────────────────────────

    /** Чистый лист с новым сеансом. */
    fun startNew() {
        // The new session number makes results of work started for a previous editor fail their
        // session checks.
        _state.update {
            it.copy(
                editor = NewsDraft(session = ++sessions),
            )
        }
    }

    /**
     * Открыть новость в редакторе и подгрузить миниатюры её фото.
     */
    fun startEdit(news: NewsItem) {
        // Draft images get only id and mime from the item; thumbnails are loaded separately below.
        _state.update {
            it.copy(
                editor = NewsDraft(
                    session = ++sessions,
                    id = news.id,
                    published = news.published,
                    // у черновика даты публикации нет
                    publishedAt = if (news.published) news.publishedAt else null,
                    title = news.title,
                    body = news.body,
                    images = news.images.map { image -> DraftImage(image.id, image.mime) },
                ),
            )
        }
        // Runs after the state update so loadThumbs captures the new session.
        loadThumbs(news.images.map { it.id })
    }

    fun closeEditor() {
        // After editor becomes null the loader already drops its results; cancelling also stops
        // further downloads.
        thumbsJob?.cancel()
        _state.update { it.copy(editor = null, thumbs = emptyMap()) }
    }

    /**
     * Editing a field clears the validation error save left on it, and editDraft marks the draft
     * dirty.
     */
    fun setTitle(value: String) = editDraft { it.copy(title = value, titleError = null) }

    fun setBody(value: String) = editDraft { it.copy(body = value, bodyError = null) }

    /**
     * Сдвинуть фото с позиции [index] на [delta]; за пределы списка не двигает.
     */
    fun movePhoto(index: Int, delta: Int) = editDraft { draft ->
        val target = index + delta
        // Example: images [A, B, C], index 2, delta -1 gives target 1; C is removed, leaving [A,
        // B], then inserted at 1, giving [A, C, B]. With index 0 and delta -1 the target is -1 and
        // the draft is returned unchanged.
        if (target !in draft.images.indices) return@editDraft draft
        val images = draft.images.toMutableList()
        val moved = images.removeAt(index)
        images.add(target, moved)
        draft.copy(images = images)
    }

    /**
     * An id that is not in the list leaves images unchanged, but editDraft still marks the draft
     * dirty.
     */
    fun removePhoto(id: String) = editDraft { draft ->
        draft.copy(images = draft.images.filterNot { it.id == id })
    }

    /**
     * Добавить фото в новость: сжать, проверить тип, загрузить на сервер
     * и построить миниатюру.
     */
    fun addPhoto(picked: PickedFile) {
        // Does nothing when no editor is open.
        val draft = _state.value.editor ?: return
        // The limit counts only images already in the draft at the moment of the call.
        if (draft.images.size >= 15) {
            _state.update { it.copy(message = "В новости не больше 15 фото") }
            return
        }
        // Captured so the result is applied only to the editor session that started the upload.
        val session = draft.session
        // uploading is separate from busy, so uploads are not blocked by act or save, and the
        // reverse.
        _state.update { it.copy(uploading = true) }
        viewModelScope.launch {
            runCatching {
                // Compression is CPU work, so it runs on the Default dispatcher.
                val compressed = withContext(Dispatchers.Default) { shrinkImage(picked) }
                // неподходящий тип не загружаем
                if (compressed.mime.substringBefore(';').trim().lowercase() !in NEWS_MIMES) {
                    // An unsupported type returns a null file instead of throwing, so onSuccess
                    // reports it as a type error rather than a generic failure.
                    return@runCatching Triple(null as UploadedFile?, compressed, null as Thumb?)
                }
                val file = api.uploadFile(compressed, "other")
                // The preview is decoded from the local compressed bytes, so the uploaded file is
                // not downloaded back.
                val preview = withContext(Dispatchers.Default) { decodeThumbnail(compressed.bytes, 320) }
                Triple(file, compressed, Thumb(preview, compressed.bytes.size.toLong()))
            }.onSuccess { (file, compressed, thumb) ->
                // тип проверяется и по ответу сервера
                val stored = file?.mime?.substringBefore(';')?.trim()?.lowercase()
                // Rejected when nothing was uploaded or when the server reports a type outside
                // NEWS_MIMES; a missing server type is accepted and the local type is stored
                // instead.
                val error = if (file == null || (stored != null && stored !in NEWS_MIMES)) {
                    "«${compressed.name}»: для новости подходят фото JPEG или PNG"
                } else if (_state.value.editor?.images.orEmpty().any { it.id == file.id }) {
                    "Это фото уже есть в новости"
                } else {
                    // The duplicate check compares server ids against the editor as it is at this
                    // moment.
                    null
                }
                // If the session changed, only uploading is cleared and any error text is dropped.
                _state.update { state ->
                    val current = state.editor
                    // редактор закрыли или сменили, пока шла загрузка
                    if (current == null || current.session != session) return@update state.copy(uploading = false)
                    // Size is the server's value when positive, otherwise the compressed byte
                    // count, e.g. server 0 with 80000 local bytes stores 80000.
                    if (error == null && file != null && thumb != null) {
                        state.copy(
                            uploading = false,
                            editor = current.copy(
                                images = current.images +
                                    DraftImage(file.id, file.mime ?: compressed.mime, file.size.takeIf { it > 0 } ?: compressed.bytes.size.toLong()),
                                dirty = true,
                            ),
                            thumbs = state.thumbs + (file.id to thumb),
                        )
                    } else {
                        state.copy(uploading = false, message = error)
                    }
                }
            }.onFailure { t ->
                val msg = t.userMessage()
                // Exceptions from compression, upload or decoding are reported whatever the
                // current session.
                _state.update { it.copy(uploading = false, message = msg) }
            }
        }
    }

    /**
     * publishDraft, saveAsDraft and savePublished pass true, false and null to save.
     */
    fun publishDraft() = save(publish = true)

    fun saveAsDraft() = save(publish = false)

    /** Сохранить, не меняя статус публикации. */
    fun savePublished() = save(publish = null)

    /**
     * Проверить и сохранить редактор.
     *
     * [publish]: true — опубликовать, false — снять с сайта, null — статус не трогать.
     */
    private fun save(publish: Boolean?) {
        val editor = _state.value.editor ?: return
        // Ignored while an act action or another save is running.
        if (_state.value.busy) return

        // Limits are checked on trimmed text, which is also what gets sent; "  Hi  " becomes "Hi",
        // 2 characters, and fails the title check.
        val title = editor.title.trim()
        val body = editor.body.trim()
        val titleError = when {
            title.length < 3 -> "Заголовок — хотя бы три буквы"
            title.length > 200 -> "Заголовок длиннее 200 знаков: сократите"
            else -> null
        }
        val bodyError = when {
            body.isEmpty() -> "Напишите текст новости"
            body.length > 20000 -> "Текст длиннее 20 000 знаков: разбейте на две новости"
            else -> null
        }
        if (titleError != null || bodyError != null) {
            // Both errors are set at once and the editor stays open until the user fixes them.
            _state.update { it.copy(editor = editor.copy(titleError = titleError, bodyError = bodyError)) }
            return
        }

        // Ids go in draft order, so reordering by movePhoto is sent to the server.
        val images = editor.images.map { it.id }
        val session = editor.session
        _state.update { it.copy(busy = true) }
        viewModelScope.launch {
            // текст уже сохранён на сервере
            var created = false
            runCatching {
                if (editor.id == null) {
                    // For new news the status goes in the create request, with null sent as false.
                    api.createNews(NewsCreateRequest(title, body, images, publish = publish == true))
                    created = true
                } else {
                    // Content is saved first and created is set at once, so a failed status change
                    // afterwards is told apart from a failed save.
                    api.editNews(editor.id, NewsEditRequest(title, body, images))
                    created = true
                    if (publish == true && !editor.published) {
                        api.publishNews(editor.id)
                    } else if (publish == false && editor.published) {
                        api.unpublishNews(editor.id)
                    }
                }
            }.onSuccess {
                // Example: saveAsDraft on a published item gives "Сохранено и снято с сайта"; on
                // an unpublished one, "Черновик сохранён".
                val message = when {
                    publish == true -> "Опубликована — уже на сайте"
                    publish == null -> "Сохранено, на сайте уже новая версия"
                    editor.published -> "Сохранено и снято с сайта"
                    else -> "Черновик сохранён"
                }
                // The editor is closed only if the same session is still open; if another editor
                // was opened meanwhile, only busy and message change.
                if (_state.value.editor?.session == session) {
                    thumbsJob?.cancel()
                }
                _state.update {
                    if (it.editor?.session == session) {
                        it.copy(editor = null, thumbs = emptyMap(), busy = false, message = message)
                    } else {
                        it.copy(busy = false, message = message)
                    }
                }
                refresh()
            }.onFailure { t ->
                val msg = t.userMessage()
                _state.update {
                    // текст уже сохранён, а смена статуса не прошла: редактор остаётся,
                    // но несохранённых правок в нём больше нет
                    val draft = if (created) it.editor?.takeIf { e -> e.session == session }?.copy(dirty = false) ?: it.editor else it.editor
                    it.copy(
                        editor = draft,
                        busy = false,
                        message = if (created) "Текст сохранён, но статус не сменился: $msg" else msg,
                    )
                }
                // The list is reloaded only when the server content actually changed.
                if (created) refresh()
            }
        }
    }

    /**
     * No-op without an editor; any change made here sets dirty.
     */
    private fun editDraft(change: (NewsDraft) -> NewsDraft) {
        _state.update { state ->
            val editor = state.editor ?: return@update state
            state.copy(editor = change(editor).copy(dirty = true))
        }
    }

    /**
     * Подгрузить по одной миниатюры фото, которых ещё нет.
     */
    private fun loadThumbs(ids: List<String>) {
        thumbsJob?.cancel()
        // Thumbnails already in the map, such as those built by addPhoto, are not fetched again.
        val missing = ids.filter { it !in _state.value.thumbs }
        if (missing.isEmpty()) return
        // The previous loader is cancelled before these early returns, so it stops even when
        // nothing is missing.
        val session = _state.value.editor?.session ?: return
        thumbsJob = viewModelScope.launch {
            for (id in missing) {
                // Checked before each download so cancellation takes effect between photos.
                if (!isActive) return@launch
                // A failed download or decode is ignored; that photo stays without a thumbnail and
                // the loop goes on.
                runCatching {
                    val bytes = api.fileBytes(id).first
                    Thumb(withContext(Dispatchers.Default) { decodeThumbnail(bytes, 320) }, bytes.size.toLong())
                }.onSuccess { thumb ->
                    _state.update { state ->
                        val current = state.editor ?: return@update state
                        if (current.session != session) return@update state // редактор сменился, миниатюра уже не нужна
                        state.copy(thumbs = state.thumbs + (id to thumb))
                    }
                }
            }
        }
    }

    private fun act(done: String, block: suspend () -> Unit) {
        // Taps during a running action are dropped, not queued.
        if (_state.value.busy) return // уже идёт другое действие
        _state.update { it.copy(busy = true) }
        viewModelScope.launch {
            // On success the list is reloaded; on failure it is left as it was.
            runCatching { block() }.onSuccess {
                _state.update { it.copy(busy = false, message = done) }
                refresh()
            }.onFailure { t ->
                val msg = t.userMessage()
                _state.update { it.copy(busy = false, message = msg) }
            }
        }
    }
}

/** Фото новости: только JPEG и PNG. */
private val NEWS_MIMES = setOf("image/jpeg", "image/png")
