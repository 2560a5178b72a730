/*
 * Holds the state of the pool admin screens and makes the server calls behind them: it loads pool
 * settings, saves each section, edits, reorders and deletes directions, articles and rubrics, and
 * handles prices, coach profiles, closures and media uploads. Every change goes into one
 * PoolSettingsState inside a StateFlow through update with copy, so the UI always reads a single
 * snapshot. Most saves pass through saveSaying, which allows one save at a time through the saving
 * flag and can refuse while an upload is running. Counters such as loadRequest, articleRequest and
 * previewRequest tag each request, so answers to superseded calls are dropped. One-shot results
 * (uploaded, directionDone, articleDone) stay in state until the UI acknowledges them by their
 * request number.
 */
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
import ru.pelvovan.app.data.remote.PoolDirection
import ru.pelvovan.app.data.remote.PoolDirectionRequest
import ru.pelvovan.app.data.remote.PoolDirectionsResponse
import ru.pelvovan.app.data.remote.PoolRulesForm
import ru.pelvovan.app.data.remote.addPoolDirection
import ru.pelvovan.app.data.remote.deletePoolDirection
import ru.pelvovan.app.data.remote.editPoolDirection
import ru.pelvovan.app.data.remote.savePoolRules
import ru.pelvovan.app.data.remote.savePoolWater
import ru.pelvovan.app.data.remote.PoolArticlesResponse
import ru.pelvovan.app.data.remote.orderPoolDirections
import ru.pelvovan.app.data.remote.poolArticle
import ru.pelvovan.app.data.remote.poolArticles
import ru.pelvovan.app.data.remote.PoolArticleRequest
import ru.pelvovan.app.data.remote.blogRubrics
import ru.pelvovan.app.data.remote.deletePoolArticle
import ru.pelvovan.app.data.remote.addPoolArticle
import ru.pelvovan.app.data.remote.savePoolArticle
import ru.pelvovan.app.data.remote.orderPoolArticles
import ru.pelvovan.app.data.remote.addBlogRubric
import ru.pelvovan.app.data.remote.deleteBlogRubric
import ru.pelvovan.app.data.remote.orderBlogRubrics
import ru.pelvovan.app.data.remote.renameBlogRubric
import ru.pelvovan.app.data.remote.restoreBlogRubric
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.pelvovan.app.PickedFile
import ru.pelvovan.app.data.remote.CoachProfileData
import ru.pelvovan.app.data.remote.PoolCoachesResponse
import ru.pelvovan.app.data.remote.PoolPricesRequest
import ru.pelvovan.app.data.remote.poolCoaches
import ru.pelvovan.app.data.remote.poolPrices
import ru.pelvovan.app.data.remote.savePoolCoach
import ru.pelvovan.app.data.remote.savePoolPrices
import ru.pelvovan.app.data.remote.CoachPersonalRequest
import ru.pelvovan.app.data.remote.PoolCoachDecision
import ru.pelvovan.app.data.remote.approveCoachProfile
import ru.pelvovan.app.data.remote.poolClosures
import ru.pelvovan.app.data.remote.rejectCoachProfile
import ru.pelvovan.app.data.remote.savePoolCoachPersonal
import ru.pelvovan.app.data.remote.PoolClosureRequest
import ru.pelvovan.app.data.remote.closePool
import ru.pelvovan.app.data.remote.previewPoolClosure
import ru.pelvovan.app.data.remote.reopenPool
import java.util.Locale
import ru.pelvovan.app.data.remote.POOL_MEDIA_MAX
import ru.pelvovan.app.data.remote.POOL_MEDIA_MIMES
import ru.pelvovan.app.data.remote.mediaIsPhoto
import ru.pelvovan.app.data.remote.mediaSizeRefusal
import ru.pelvovan.app.data.remote.MEDIA_UPLOAD_TIMEOUT_MS
import ru.pelvovan.app.decodeThumbnail
import ru.pelvovan.app.shrinkImage

/** «Настройки бассейна»: загрузка настроек и сохранение секций. */
/** Pool settings: rules, water temperature, directions and their media. */
/**
 * Настройки водоёма.
 */
class PoolSettingsViewModel(
    private val api: ApiService,
) : ViewModel() {

    /**
     * The single screen state. Each change below goes through update, so a coroutine finishing
     * later applies its copy to the latest value and not to a stale read.
     */
    private val _state = MutableStateFlow(PoolSettingsState())
    /**
     * Read-only view for the UI. asStateFlow keeps callers from casting it back to the mutable
     * flow and emitting into it.
     */
    val state: StateFlow<PoolSettingsState> = _state.asStateFlow()

    //  ─── фото бассейна ───
    private val thumbsAsked = mutableSetOf<String>()
    /**
     * Raised on every preview call, including a clearing call with null, so a preview answer still
     * in flight is discarded when it arrives.
     */
    private var previewRequest = 0
    /**
     * Token for openArticle. saveArticle also raises it, so an open request started earlier cannot
     * overwrite the article that was just saved.
     */
    private var articleRequest = 0
    /**
     * Id of the article last requested or saved. ensureArticle compares against it to skip a
     * repeat request for the same id.
     */
    private var articleWanted: String? = null
    /**
     * Sequence for PoolDirectionDone. Two results for the same ids still carry different numbers.
     */
    private var directionDoneRequest = 0
    /**
     * Numbers each upload. The number is stored in PoolUpload, and uploadTaken clears the result
     * only when its number matches.
     */
    private var uploadRequest = 0

    //  ─── загрузка настроек ───
    private var loadRequest = 0

    /**
     * Reloads all settings in its own coroutine and returns at once. Section saves that call it
     * therefore do not wait for the refresh. A newer call raises loadRequest, so a slower earlier
     * response is ignored on both success and failure.
     */
    fun load() {
        val request = ++loadRequest
        // loading is set before the launch so progress shows immediately. Either branch clears it,
        // unless a newer load has taken over, in which case that load clears it.
        _state.update { it.copy(loading = true) }
        viewModelScope.launch {
            runCatching { api.poolSettings() }.onSuccess { loaded ->
                if (request != loadRequest) return@launch
                // Collects the media of the info, timeline, checklist and rules sections and of
                // every direction into one list. Each file's MIME type can then be recorded by id.
                val media = loaded.info.media + loaded.timeline.media + loaded.checklist.media +
                    loaded.rules.media + loaded.directions.flatMap { it.media }
                // Merging into it.media keeps types from uploads and earlier loads. For a repeated
                // id the value from this response wins, because the right-hand map overrides.
                // failed is cleared because data is now present.
                _state.update {
                    it.copy(
                        loading = false, loaded = loaded, failed = null,
                        media = it.media + media.associate { m -> m.id to m.mime },
                    )
                }
                // Asks for direction cover thumbnails. loadThumb skips ids it has already asked
                // for, so repeated loads do not fetch them again.
                directionThumbs(loaded.directions)
            }.onFailure { e ->
                if (request != loadRequest) return@launch
                val msg = e.userMessage()
                _state.update {
                    // настроек ещё не было — блок ошибки; уже были — сообщение поверх экрана
                    if (it.loaded == null) {
                        // Example: the first load fails with a blank text. failed becomes "Нет
                        // ответа" and the error block has something to show.
                        it.copy(loading = false, failed = msg.ifBlank { "Нет ответа" })
                    } else {
                        // A blank error text gives null through takeIf, so a failed refresh over
                        // existing data shows nothing. Otherwise the text is prefixed, e.g. "Не
                        // обновилось: " followed by the reason.
                        it.copy(loading = false, message = msg.takeIf { s -> s.isNotBlank() }
                            ?.let { s -> "Не обновилось: $s" })
                    }
                }
            }
        }
    }

    /**
     * Clears the one-shot message so the same text is not shown again.
     */
    fun clearMessage() = _state.update { it.copy(message = null) }

    //  ─── раскрытие карточек ───
    fun clearError() = _state.update { it.copy(error = null) }

    /**
     * Records a page the UI should open. It stays set until pageOpened clears it.
     */
    fun openPage(page: SettingsPage) = _state.update { it.copy(wanted = page) }

    /** Страница открыта — запрос на открытие сбрасывается. */
    fun pageOpened() = _state.update { it.copy(wanted = null) }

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
        // A second save while one is running is ignored without any message. saving is cleared
        // only inside the launched coroutine, so saves run one after another.
        if (_state.value.saving) return
        // пока грузится файл, сохранять нельзя
        if (waitUpload && _state.value.uploading) {
            // The save is refused, not queued. Deletes, prices, rubric actions, rejectCoach and
            // saveCoachPersonal pass waitUpload = false and skip this check.
            _state.update { it.copy(error = "Дождитесь, пока загрузится файл, — потом сохраните") }
            return
        }
        // The old message and error are cleared, so only this save's outcome is shown.
        _state.update { it.copy(saving = true, message = null, error = null) }
        viewModelScope.launch {
            // On success the message is whatever call returned; save passes its fixed done text
            // this way. On failure the text goes to message, not error, and saving is cleared so
            // the user can retry.
            kotlin.runCatching { call() }.onSuccess { doneMessage ->
                _state.update { it.copy(saving = false, message = doneMessage, error = null) }
                // onDone runs only after the state shows success. It is never called on failure.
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
            // The section is sent first, then load() starts a full refresh. That refresh is
            // launched rather than awaited, so the success message can appear before the fresh
            // data.
            api.savePoolTimeline(form); load()
        }

    fun saveChecklist(value: PoolChecklistForm, onDone: () -> Unit) =
        save("«Что взять с собой» сохранено", onDone) {
            api.savePoolChecklist(value); load()
        }

    fun saveRules(value: PoolRulesForm, onDone: () -> Unit) =
        save("Правила сохранены", onDone) {
            api.savePoolRules(value)
            // A failure of this refresh does not undo the save's success message; load reports it
            // through its own failed or message handling.
            load()
        }

    /**
     * Unlike the sections above, this replaces only the water part of loaded from the response,
     * with no full reload. If nothing was loaded yet, loaded stays null.
     */
    fun saveWater(tempC: String) = save("Температура воды сохранена", {}) {
        val w = api.savePoolWater(tempC)
        _state.update { st ->
            st.copy(loaded = st.loaded?.copy(water = w.water))
        }
    }

    /**
     * Applies a directions list returned by the server. Add, edit, delete and reorder all use it.
     * It replaces the directions in loaded, adds their media types to the id→MIME map, then
     * requests their thumbnails.
     */
    private fun takeDirections(r: PoolDirectionsResponse) {
        _state.update { st ->
            st.copy(
                loaded = st.loaded?.copy(directions = r.directions),
                media = st.media + r.directions.flatMap { it.media }.associate { it.id to it.mime },
            )
        }
        directionThumbs(r.directions)
    }

    /**
     * Only the first media item of each direction is considered. firstOrNull skips directions with
     * no media.
     */
    private fun directionThumbs(directions: List<PoolDirection>) {
        // Thumbnails for each direction's first media item, unless it is a video.
        directions
            .mapNotNull { it.media.firstOrNull()?.takeIf { m -> !m.isVideo }?.id }
            .forEach { loadThumb(it) }
    }

    fun saveDirection(id: String?, body: PoolDirectionRequest) =
        save(if (id == null) "Направление добавлено" else "Направление сохранено", {}) {
            // The ids present before the call are captured so the new direction can be recognised
            // in the response. Without loaded data this is an empty set.
            val old = _state.value.loaded?.directions?.map { it.id }?.toSet().orEmpty()
            // A null id means add; otherwise the direction with that id is edited.
            val r = if (id == null) api.addPoolDirection(body) else api.editPoolDirection(id, body)
            takeDirections(r)
            // On add, the selected direction is the new one (not among the old ids)
            // with the highest sort.
            val selectedId = if (id == null)
                // Example: old ids {a, b}; the response has a (sort 1), b (sort 2) and c (sort 3).
                // Only c is new, so c is selected. If nothing new is found, the selection is null.
                r.directions.filter { it.id !in old }.maxByOrNull { it.sort }?.id
            else id
            // directionDone carries a fresh sequence number, the edited id (null on add) and the
            // id to select. It stays in state for the UI until directionDoneTaken clears it.
            _state.update { it.copy(
                directionDone = PoolDirectionDone(++directionDoneRequest, id, selectedId)) }
        }

    fun deleteDirection(id: String) =
        save("Направление удалено", {}, false) {
            // Deleting passes waitUpload = false, so it does not wait for a running upload.
            val r = api.deletePoolDirection(id)
            takeDirections(r)
            // The selection is null because the deleted direction is gone from the list.
            _state.update { it.copy(
                directionDone = PoolDirectionDone(++directionDoneRequest, id, null)) }
        }

    /**
     * Clears the result only if it equals the one the UI handled. A newer result that arrived in
     * the meantime stays in state.
     */
    fun directionDoneTaken(done: PoolDirectionDone) {
        _state.update {
            if (it.directionDone == done) it.copy(directionDone = null) else it
        }
    }

    /**
     * Сдвигает направление на [delta] позиций; порядок сразу меняется локально,
     * при ошибке сервера возвращается прежний.
     */
    fun moveDirection(id: String, delta: Int) {
        // Without loaded settings there is nothing to reorder.
        val before = _state.value.loaded?.directions ?: return
        val from = before.indexOfFirst { it.id == id }
        val to = from + delta
        // An unknown id (from = -1) or a move past either end is ignored. Example: with 3
        // directions, index 2 moved by +1 gives 3 and is ignored; index 1 moved by -1 gives 0 and
        // is allowed.
        if (from < 0 || to < 0 || to >= before.size) return
        val after = before.toMutableList()
        // Remove, then insert at to. For [A, B, C], moving A by +1 first leaves [B, C], then
        // inserts A at 1, giving [B, A, C].
        after.add(to, after.removeAt(from))
        // The new order is shown before the server answers.
        _state.update { it.copy(loaded = it.loaded?.copy(directions = after)) }
        viewModelScope.launch {
            // The full id order is sent, and the list the server returns replaces the local one
            // through takeDirections.
            runCatching { api.orderPoolDirections(after.map { it.id }) }
                .onSuccess { takeDirections(it) }
                .onFailure { e ->
                    val msg = e.userMessage()
                    // Restores the list captured before the move. With a blank error text the
                    // message is just "Порядок не сохранился"; otherwise ": " and the text are
                    // appended.
                    _state.update { s ->
                        s.copy(
                            loaded = s.loaded?.copy(directions = before),
                            error = "Порядок не сохранился" +
                                (msg.takeIf { it.isNotBlank() }?.let { ": $it" } ?: ""),
                        )
                    }
                }
        }
    }

    /**
     * Reloads the article list with no request token. If loads overlap, each response is applied,
     * and the last one to arrive stays.
     */
    fun loadArticles() {
        viewModelScope.launch {
            runCatching { api.poolArticles() }
                .onSuccess { takeArticles(it) }
                .onFailure { e ->
                    val msg = e.userMessage().ifBlank { "Нет ответа" }
                    // Ошибку показываем, только если списка ещё нет.
                    _state.update { if (it.articles == null) it.copy(articlesFailed = msg) else it }
                }
        }
    }

    /** Открывает статью, если она ещё не открыта и не запрошена (или прошлый запрос упал). */
    fun ensureArticle(id: String) {
        val s = _state.value
        // && binds tighter than ||. The call is skipped when this article is already shown, or
        // when the same id was requested and no failure is recorded, i.e. it is loading or loaded.
        // After a failure for that id it is opened again.
        if (s.article?.id == id || articleWanted == id && s.articleFailed == null) return
        openArticle(id)
    }

    /**
     * A successful list replaces articles and clears the list error. Thumbnails are then requested
     * for the covers.
     */
    private fun takeArticles(r: PoolArticlesResponse) {
        _state.update { it.copy(articles = r, articlesFailed = null) }
        // Превью грузим только для обложек-картинок.
        r.items.mapNotNull { row -> row.cover?.takeUnless { it.isVideo }?.id }
            .forEach { loadThumb(it) }
    }

    /**
     * Opens an article by id. Only the response matching the latest articleRequest is applied; a
     * response to an older request is dropped.
     */
    fun openArticle(id: String) {
        val n = ++articleRequest
        articleWanted = id
        // The current article is cleared first, so the screen shows loading, not the previous
        // article.
        _state.update { it.copy(article = null, articleFailed = null) }
        viewModelScope.launch {
            runCatching { api.poolArticle(id) }
                .onSuccess { article ->
                    if (n == articleRequest) {
                        _state.update { it.copy(article = article, articleFailed = null) }
                    }
                }
                .onFailure { e ->
                    if (n == articleRequest) {
                        _state.update { it.copy(articleFailed = e.userMessage().ifBlank { "Нет ответа" }) }
                    }
                }
        }
    }

    fun saveArticle(id: String?, body: PoolArticleRequest) {
        // The message is chosen before saving. An edit gives "Статья сохранена", a new published
        // article "Статья добавлена", and a new unpublished one "Статья добавлена черновиком".
        val done = when {
            id != null -> "Статья сохранена"
            body.published -> "Статья добавлена"
            else -> "Статья добавлена черновиком"
        }
        save(done, onDone = {}) {
            // Как SaveArticle первой версии: сохранённая статья становится открытой, новая открывается вместо «Новой статьи».
            val saved = if (id != null) api.savePoolArticle(id, body) else api.addPoolArticle(body)
            // Raising the token drops any openArticle still in flight, so it cannot replace the
            // saved article shown below.
            articleRequest += 1
            // Marking the saved id as wanted makes ensureArticle for that id skip a refetch.
            articleWanted = saved.article.id
            _state.update {
                // Only a new article produces an articleDone with its new id. An edit keeps
                // whatever articleDone was already pending.
                it.copy(article = saved.article, articleDone = if (id == null) PoolArticleDone(++articleDoneRequest, null, saved.article.id) else it.articleDone)
            }
        }
    }

    /**
     * Sequence for PoolArticleDone, used the same way as directionDoneRequest.
     */
    private var articleDoneRequest = 0

    fun deleteArticle(id: String) {
        // Passes waitUpload = false, so deleting does not wait for an upload.
        save("Статья удалена", {}, false) {
            api.deletePoolArticle(id)
            // The row is removed locally at once, and the deleted id is signalled in articleDone.
            _state.update { st ->
                st.copy(
                    articles = st.articles?.let { arts ->
                        arts.copy(items = arts.items.filterNot { it.id == id })
                    },
                    articlesFailed = null,
                    articleDone = PoolArticleDone(++articleDoneRequest, id, null),
                )
            }
            // Starts a separate reload of the list. It is not awaited, so the delete reports
            // success even if that reload fails.
            loadArticles()
        }
    }

    /**
     * Clears articleDone only if it is the result the UI handled.
     */
    fun articleDoneTaken(done: PoolArticleDone) {
        _state.update { if (it.articleDone == done) it.copy(articleDone = null) else it }
    }

    /**
     * among lets the caller move an article within a subset of ids. Neighbours are found in that
     * subset, while the move itself is applied to the full list.
     */
    fun moveArticle(id: String, delta: Int, among: List<String>? = null) {
        val arts = _state.value.articles ?: return
        val ids = among ?: arts.items.map { it.id }
        val from = ids.indexOf(id)
        // getOrNull covers both ends. A target outside the subset, or an unknown id, stops here.
        val to = ids.getOrNull(from + delta)
        if (from < 0 || to == null) return
        val a = arts.items.indexOfFirst { it.id == id }
        val b = arts.items.indexOfFirst { it.id == to }
        // Both ids must still be present in the full list.
        if (a < 0 || b < 0) return
        // Example: items [A, B, C, D], among [A, C], moving C by -1 makes A the target. Then a = 2
        // and b = 0, and the result is [C, A, B, D]. Moving A by +1 instead gives [B, C, A, D],
        // because the removal shifts C's index down.
        val moved = arts.items.toMutableList().apply { add(b, removeAt(a)) }
        val reordered = arts.copy(items = moved)
        // Captured for rollback if the server refuses the order.
        val before = arts
        // Show the new order at once; roll back if the server rejects it.
        _state.update { it.copy(articles = reordered) }
        viewModelScope.launch {
            // The full reordered list is sent, not just the subset. The server's answer replaces
            // the local list through takeArticles.
            runCatching { api.orderPoolArticles(moved.map { it.id }) }
                .onSuccess { takeArticles(it) }
                .onFailure {
                    // A blank text becomes null, so the message is just "Порядок не сохранился"
                    // with nothing after it.
                    val detail = it.userMessage().ifBlank { null }
                    _state.update { st ->
                        st.copy(
                            articles = before,
                            error = "Порядок не сохранился" + (detail?.let { d -> ": $d" }).orEmpty(),
                        )
                    }
                }
        }
    }

    /**
     * Loads rubrics. The failure text is shown only while no rubric list has been loaded yet.
     */
    fun loadRubrics() {
        viewModelScope.launch {
            runCatching { api.blogRubrics(true) }
                .onSuccess { r -> _state.update { st -> st.copy(rubrics = r, rubricsFailed = null) } }
                .onFailure { e ->
                    val message = e.userMessage().ifBlank { "Нет ответа" }
                    _state.update { st ->
                        if (st.rubrics == null) {
                            st.copy(rubricsFailed = message)
                        } else st
                    }
                }
        }
    }

    /**
     * Runs inside a rubric save, so a failure here makes the whole action report failure through
     * saveSaying. After the rubric list is replaced, the article list is reloaded in its own
     * coroutine.
     */
    private suspend fun rubricsChanged() {
        val r = api.blogRubrics(true)
        _state.update { it.copy(rubrics = r, rubricsFailed = null) }
        loadArticles()
    }

    /** Добавить рубрику; сервер может вернуть ранее убранную с тем же названием. */
    fun addRubric(title: String, onDone: () -> Unit) =
        saveSaying(onDone, waitUpload = false) {
            // The title is trimmed before sending. The message then depends on the restored flag
            // in the response.
            val saved = api.addBlogRubric(title.trim())
            rubricsChanged()
            // Example: a restored rubric gives a message saying it returned with its articles;
            // otherwise it is reported as added. Both texts use the title the server returned.
            if (saved.restored) "Рубрика «${saved.rubric.title}» вернулась вместе со своими статьями"
            else "Рубрика «${saved.rubric.title}» добавлена"
        }

    /** Переименовать. */
    fun renameRubric(id: String, title: String, onDone: () -> Unit) =
        saveSaying(onDone, waitUpload = false) {
            // The message uses the title from the server's response, not the text typed by the
            // user.
            val saved = api.renameBlogRubric(id, title.trim())
            rubricsChanged()
            "Рубрика теперь называется «${saved.rubric.title}»"
        }

    /** Вернуть убранную рубрику. */
    fun restoreRubric(id: String) =
        saveSaying({}, waitUpload = false) {
            // The message uses the returned rubric's title.
            val saved = api.restoreBlogRubric(id)
            rubricsChanged()
            "Рубрика «${saved.rubric.title}» вернулась — в конце списка"
        }

    /** Удалить рубрику. */
    fun removeRubric(id: String, title: String, onDone: () -> Unit) =
        saveSaying(onDone, waitUpload = false) {
            val saved = api.deleteBlogRubric(id)
            rubricsChanged()
            // When the server reports deactivated, the message includes saved.articles, the number
            // it returned. Otherwise the rubric is reported as deleted. Both texts use the title
            // passed in by the caller.
            if (saved.deactivated) "Рубрика «$title» убрана из списка. Статьи в ней остались: ${saved.articles}"
            else "Рубрика «$title» удалена"
        }

    /** Сдвинуть активную рубрику на [delta] позиций: сразу локально, затем порядок
     *  уходит на сервер; при ошибке прежний порядок возвращается. */
    fun moveRubric(id: String, delta: Int) {
        val list = _state.value.rubrics ?: return
        // Only active rubrics are reordered. The inactive ones are kept after them.
        val active = list.items.filter { it.active }
        val from = active.indexOfFirst { it.id == id }
        val to = from + delta
        // to !in active.indices rejects a move past either end, and from < 0 rejects an unknown or
        // inactive id.
        if (from < 0 || to !in active.indices) return
        val reordered = active.toMutableList().apply { add(to, removeAt(from)) }
        // Example: active [R1, R2], inactive [X]. Moving R2 by -1 gives [R2, R1, X].
        val next = list.copy(items = reordered + list.items.filterNot { it.active })
        _state.update { it.copy(rubrics = next) }
        viewModelScope.launch {
            // The full id list, including inactive rubrics, is sent to the server.
            runCatching { api.orderBlogRubrics(next.items.map { it.id }) }
                .onSuccess { confirmed ->
                    _state.update {
                        // The server's items are followed by the inactive rows from next, so the
                        // inactive ones stay at the end of the list.
                        it.copy(rubrics = confirmed.copy(
                            items = confirmed.items +
                                    next.items.filterNot { row -> row.active },
                        ))
                    }
                    // The articles are reloaded after a confirmed order.
                    loadArticles()
                }
                .onFailure { e ->
                    // Вернуть прежний порядок и показать ошибку.
                    val detail = e.userMessage().takeIf { it.isNotBlank() }?.let { ": $it" }.orEmpty()
                    // Restores the list from before the move. Here the text goes to message, while
                    // the direction and article moves put theirs into error.
                    _state.update { it.copy(rubrics = list, message = "Порядок не сохранился$detail") }
                }
        }
    }

    /**
     * id файлов, за миниатюрой которых уже ходили. При сбое загрузки
     * id отсюда убирается, чтобы следующий вызов попросил файл снова.
     */

    fun uploadPhoto(picked: PickedFile, slot: String) {
        // One upload at a time: a pick made while another upload runs is ignored.
        if (_state.value.uploading) return
        val request = ++uploadRequest
        // uploadSlot ties the result or error to the field that started the upload.
        _state.update { it.copy(uploading = true, uploadSlot = slot, error = null) }
        viewModelScope.launch {
            try {
                // Чтение файла — в Default, не в главном потоке.
                val original = withContext(Dispatchers.Default) {
                    // The shrunk file's bytes and mime are used below, both for the check and for
                    // the thumbnail.
                    shrinkImage(picked)
                }
                // Проверка — по MIME выбранного файла, до загрузки.
                // Параметры после «;» (charset) — не тип, их отрезаем.
                if (original.mime.substringBefore(';').trim()
                        .lowercase() !in PHOTO_MIMES
                ) {
                    // Caught below and turned into the JPEG or PNG message.
                    throw PhotoRefusal()
                }
                val file = api.uploadFile(
                    file = original,
                    kind = "other",
                )
                // Сверяем и MIME из ответа сервера; пустой тип не
                // проверяем. Параметры после «;» отрезаем и тут.
                val mime = file.mime
                    ?.substringBefore(';')?.trim()?.lowercase()
                // A missing MIME from the server passes. Any other type must be in PHOTO_MIMES
                // too.
                if (mime != null && mime !in PHOTO_MIMES) {
                    throw PhotoRefusal()
                }
                // Миниатюра — из того же файла, без второго скачивания.
                val thumb = withContext(Dispatchers.Default) {
                    // The thumbnail is decoded from the bytes already in memory.
                    decodeThumbnail(original.bytes, 360)
                }
                // The try is an expression: on success it yields the id and thumbnail pair that
                // let receives.
                file.id to thumb
            } catch (t: Throwable) {
                // A PhotoRefusal gets its own fixed text. Any other error uses userMessage.
                val message =
                    if (t is PhotoRefusal) "Для сайта подходит фото JPEG или PNG"
                    else t.userMessage()
                _state.update {
                    it.copy(
                        uploading = false,
                        error = message,
                    )
                }
                // Leaves the coroutine, so the let below runs only on success.
                return@launch
            }.let { (id, thumb) ->
                // Свежую миниатюру сохраняем в кэш и помечаем id как
                // «попытка сделана».
                thumbsAsked.add(id)
                // uploaded holds the request number, id and slot until the UI acknowledges it with
                // uploadTaken.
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
        // have is the number of media items already in the block, as given by the caller. At
        // POOL_MEDIA_MAX or above the upload is refused before the file is read. uploadSlot ties
        // the error to that slot.
        if (have >= POOL_MEDIA_MAX) {
            _state.update {
                it.copy(uploadSlot = slot,
                    error = "Фото и видео — не больше 10")
            }
            return
        }
        // The request number is taken before launching and passed into processMediaUpload for
        // PoolUpload.
        val request = ++uploadRequest
        _state.update { it.copy(uploading = true, uploadSlot = slot, error = null) }
        // Reading, checks and the upload all run in this coroutine.
        viewModelScope.launch { processMediaUpload(picked, request, slot) }
    }

    /** Результат загрузки с номером [request] забран UI — сбрасываем его. */
    fun uploadTaken(request: Int) {
        // A newer result that replaced the acknowledged one is kept.
        _state.update {
            if (it.uploaded?.request == request) it.copy(uploaded = null) else it
        }
    }

    /**
     * Downloads a file and decodes its thumbnail into thumbs.
     */
    fun loadThumb(id: String) {
        // add returns false for an id already in the set. So each id is fetched once, unless a
        // failed fetch below removed it.
        if (!thumbsAsked.add(id)) return
        viewModelScope.launch {
            runCatching {
                // The first element of the pair from fileBytes is used as the file's bytes.
                val bytes = api.fileBytes(id).first
                // Декод — в Default, не в Main.
                withContext(Dispatchers.Default) { decodeThumbnail(bytes) }
            }.onSuccess { img ->
                // Битую миниатюру тоже запоминаем как «не вышло».
                _state.update {
                    // A null decode is recorded as failed, and the id stays in thumbsAsked, so it
                    // is not retried.
                    if (img != null) it.copy(thumbs = it.thumbs + (id to img))
                    else it.copy(thumbsFailed = it.thumbsFailed + id)
                }
            }.onFailure {
                // Помечаем id как «не вышло», но убираем его из thumbsAsked —
                // чтобы следующий вызов попросил файл ещё раз.
                thumbsAsked.remove(id)
                // The id is marked failed here, but it was removed from thumbsAsked above, so a
                // later loadThumb call tries again.
                _state.update { s -> s.copy(thumbsFailed = s.thumbsFailed + id) }
            }
        }
    }

    /**
     * Loads prices. The failure text appears only while no prices have been loaded.
     */
    fun loadPrices() {
        viewModelScope.launch {
            runCatching { api.poolPrices() }
                .onSuccess { r -> _state.update { it.copy(prices = r, pricesFailed = null) } }
                .onFailure { e ->
                    val msg = e.userMessage().ifBlank { "Нет ответа" }
                    // The error is shown only when no prices have been loaded yet
                    _state.update { if (it.prices == null) it.copy(pricesFailed = msg) else it }
                }
        }
    }

    /**
     * label is used only in the message. The response replaces prices, and waitUpload is false.
     */
    fun savePrices(
        year: Int,
        label: String,
        body: PoolPricesRequest,
        onDone: () -> Unit,
    ) = save("Цены на $label сохранены", onDone, false) {
        // year is sent together with the body, and the server's answer becomes the new prices.
        val r = api.savePoolPrices(year, body)
        _state.update { it.copy(prices = r) }
    }

    /**
     * Loads coaches. The failure text appears only while no coaches have been loaded.
     */
    fun loadCoaches() {
        viewModelScope.launch {
            runCatching { api.poolCoaches() }
                .onSuccess { takeCoaches(it) }
                .onFailure { e ->
                    val msg = e.userMessage().ifBlank { "Нет ответа" }
                    // The error is shown only when no coaches have been loaded yet
                    _state.update { if (it.coaches == null) it.copy(coachesFailed = msg) else it }
                }
        }
    }

    /**
     * Applies a coach list and updates the pending-profile count in loaded.
     */
    private fun takeCoaches(r: PoolCoachesResponse) {
        // Example: 3 coaches, one with a pending profile, gives pendingProfiles = 1.
        val pending = r.items.count { c -> c.pending != null }
        // If settings are not loaded yet, loaded stays null and the count is not stored.
        _state.update {
            it.copy(
                loaded = it.loaded?.copy(pendingProfiles = pending),
                coaches = r,
                coachesFailed = null,
            )
        }
        // Both the pending photo id and the current profile photo id are queued for thumbnails.
        // Nulls are filtered out.
        r.items.flatMap { c ->
            listOf(c.pending?.data?.photoAttachmentId, c.profile?.photoAttachmentId)
        }.filterNotNull().forEach { loadThumb(it) }
    }

    fun saveCoach(
        userId: String,
        data: CoachProfileData,
        onDone: () -> Unit,
    ) = save("Анкета сохранена — она уже действующая", onDone) {
        api.savePoolCoach(userId, data)
        // The list is fetched again in the same coroutine, so the success message follows the
        // fresh list. If that fetch fails, the whole save reports failure.
        takeCoaches(api.poolCoaches())
    }

    /** «Личные тренировки» для конкретного тренера. После сохранения обновляем список тренеров. */
    fun saveCoachPersonal(userId: String, body: CoachPersonalRequest) = saveSaying(onDone = {}, waitUpload = false) {
        // The list is refreshed before the message is built, and p holds what the server actually
        // saved.
        val p = api.savePoolCoachPersonal(userId, body).personal
        takeCoaches(api.poolCoaches())
        // Сообщение зависит от того, что просили поменять и что в итоге сохранил сервер.
        when {
            // Example: a maxUrl was sent and the server returned one, so it is reported as saved.
            // A maxUrl sent but returned as null falls to the next case and is reported as
            // removed.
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
        // A null data approves the profile as submitted, and the message says so. The coach list
        // is then fetched again.
        api.approveCoachProfile(requestId, PoolCoachDecision(data))
        takeCoaches(api.poolCoaches())
    }
    /**
     * Sends the note with the rejection, then refreshes the coach list. waitUpload is false.
     */
    fun rejectCoach(requestId: String, note: String, onDone: () -> Unit) = save("Анкета возвращена тренеру", onDone, false) {
        api.rejectCoachProfile(requestId, note)
        takeCoaches(api.poolCoaches())
    }

    /** Загрузка закрытий. */
    fun loadClosures() {
        // Loads closures.
        viewModelScope.launch {
            runCatching { api.poolClosures() }.onSuccess { r ->
                _state.update { it.copy(closures = r, closuresFailed = null) }
            }.onFailure { e ->
                // Если данные уже загружены, свежая ошибка не должна поменять пользователю экран.
                val msg = e.userMessage().ifBlank { "Нет ответа" }
                // The failure text goes to closuresFailed only while no closures are loaded.
                _state.update { if (it.closures == null) it.copy(closuresFailed = msg) else it }
            }
        }
    }

    /** Предпросмотр закрытия; ответы на устаревшие запросы отбрасываются. */
    fun preview(request: PoolClosureRequest?) {
        // The token is raised even for null, so a preview still in flight is dropped.
        val token = ++previewRequest
        if (request == null) {
            _state.update {
                // A null request resets everything about the preview, including the previewing
                // flag.
                it.copy(preview = null, previewFor = null, previewError = null, previewing = false)
            }
            return
        }
        // The previous preview stays visible while the new one is computed; only the error is
        // cleared.
        _state.update { it.copy(previewError = null, previewing = true) }
        viewModelScope.launch {
            runCatching { api.previewPoolClosure(request) }
                .onSuccess { preview ->
                    if (token == previewRequest) {
                        // previewFor stores the request this preview was computed for, alongside
                        // the preview itself.
                        _state.update {
                            it.copy(
                                preview = preview,
                                previewFor = request,
                                previewError = null,
                                previewing = false,
                            )
                        }
                    }
                }
                .onFailure { throwable ->
                    if (token == previewRequest) {
                        // A blank error text is replaced by a generic retry message.
                        val message = throwable.userMessage().ifBlank { "Не посчиталось — попробуйте ещё раз" }
                        _state.update {
                            it.copy(
                                preview = null,
                                previewFor = null,
                                previewError = message,
                                previewing = false,
                            )
                        }
                    }
                }
        }
    }

    /** Закрыть бассейн: создаём закрытие и отменяем тренировки. */
    fun closePool(request: PoolClosureRequest, onDone: () -> Unit) {
        // Not routed through save: there is no upload check, and message is not cleared at start.
        // It still shares the saving flag, so it cannot overlap another save.
        if (_state.value.saving) return
        _state.update { it.copy(saving = true, error = null) }
        viewModelScope.launch {
            runCatching { api.closePool(request) }
                .onSuccess { created ->
                    val notify = if (request.notify) ", сообщение ушло родителям: ${created.notified}" else ""
                    _state.update {
                        it.copy(
                            preview = null,
                            previewFor = null,
                            saving = false,
                            message = "Бассейн закрыт: отменено тренировок — ${created.sessionsCanceled}$notify",
                        )
                    }
                    // onDone runs first, then the closures list is reloaded in its own coroutine.
                    onDone()
                    loadClosures()
                }
                .onFailure { throwable ->
                    val message = throwable.userMessage().ifBlank { "Не закрылось — попробуйте ещё раз" }
                    // The failure goes to error, and the preview is kept.
                    _state.update { it.copy(saving = false, error = message) }
                }
        }
    }

    /** Снять закрытие бассейна. */
    fun reopenPool(closureId: String) {
        // Shares the saving flag with other saves. It does not clear message or error at start.
        if (_state.value.saving) return
        _state.update { it.copy(saving = true) }
        viewModelScope.launch {
            runCatching { api.reopenPool(closureId) }
                .onSuccess {
                    _state.update {
                        it.copy(
                            saving = false,
                            message = "Закрытие снято. Отменённые тренировки возвращают по одной в «Тренировках»",
                        )
                    }
                    loadClosures()
                }
                .onFailure { throwable ->
                    val message = throwable.userMessage().ifBlank { "Не получилось — попробуйте ещё раз" }
                    // The failure goes to message here, while closePool uses error.
                    _state.update { it.copy(saving = false, message = message) }
                }
        }
    }


    /** Загружает медиа для настройки пула и обновляет состояние экрана. */
    private suspend fun processMediaUpload(picked: PickedFile, n: Int, slot: String) {
        // Steps run in order: shrink a photo, check its type, check its size, upload, check the
        // server's type, then build a thumbnail. Any MediaRefusal or other error ends in the
        // failure branch.
        runCatching {
            val photo = mediaIsPhoto(picked)
            // Фото сначала сжимается.
            val file = if (photo) withContext(Dispatchers.Default) { ShrinkPickedImageTask(picked).run() } else picked
            // Предварительная отбраковка известных типов в понятной форме.
            val mime = file.mime.substringBefore(';').trim().lowercase(Locale.ROOT)
            // A photo must still be JPEG or PNG after shrinking.
            if (photo && mime !in PHOTO_MIMES) {
                throw MediaRefusal("Для сайта подходят фото JPEG или PNG и видео MP4 или MOV")
            }
            // For non-photos only video types are checked here. Other types go on to the size
            // check and upload, and are judged after upload by the server's type.
            if (!photo && mime.startsWith("video/") && mime !in POOL_MEDIA_MIMES) {
                throw MediaRefusal("Для сайта подходят фото JPEG или PNG и видео MP4 или MOV")
            }
            // Проверка размера до загрузки.
            mediaSizeRefusal(file)?.let { throw MediaRefusal(it) }
            // Фото грузим с таймаутом по умолчанию, видео — с таймаутом в 10 минут.
            val uploaded = if (photo) {
                // Photos use the default timeout.
                api.uploadFile(file, "other")
            } else {
                // Videos pass MEDIA_UPLOAD_TIMEOUT_MS as the upload timeout.
                api.uploadFile(file, "other", MEDIA_UPLOAD_TIMEOUT_MS)
            }
            // Тип, который вернул сервер, важнее клиентского; без него берётся клиентский.
            val uploadedMime = uploaded.mime?.substringBefore(';')?.trim()?.lowercase(Locale.ROOT) ?: mime
            // This final check runs after the file has been uploaded, against POOL_MEDIA_MIMES.
            if (uploadedMime !in POOL_MEDIA_MIMES) {
                throw MediaRefusal("Для сайта подходят фото JPEG или PNG и видео MP4 или MOV")
            }
            // Only images get a thumbnail, decoded locally from the uploaded file.
            val thumbnail = if (uploadedMime.startsWith("image/")) {
                withContext(Dispatchers.Default) { DecodeThumbnailTask(file).run() }
            } else null
            // The triple carries the server id, the final type and the optional thumbnail to the
            // success branch.
            Triple(uploaded.id, uploadedMime, thumbnail)
        }.onSuccess { (id, mime, thumbnail) ->
            if (!mime.startsWith("video/")) thumbsAsked.add(id)
            // The type is added to media by id, and uploaded holds the request number and slot for
            // the UI.
            _state.update {
                it.copy(
                    uploading = false,
                    uploaded = PoolUpload(n, id, slot),
                    media = it.media + (id to mime),
                    thumbs = if (thumbnail != null) it.thumbs + (id to thumbnail) else it.thumbs,
                    thumbsFailed = when {
                        // Videos leave thumbsFailed untouched and never enter thumbsAsked here.
                        mime.startsWith("video/") -> it.thumbsFailed
                        thumbnail != null -> it.thumbsFailed - id
                        else -> it.thumbsFailed + id
                    },
                )
            }
        }.onFailure { error ->
            val message = when (error) {
                is MediaRefusal -> error.message ?: ""
                else -> error.userMessage()
            }.ifBlank { "Не загрузилось — попробуйте ещё раз" }
            // A MediaRefusal shows its own text. Other errors use userMessage, and a blank text
            // falls back to a retry message.
            _state.update { it.copy(uploading = false, error = message) }
        }
    }
}

/** Фото для сайта: только JPEG и PNG. */
internal val PHOTO_MIMES = setOf("image/jpeg", "image/png")

/** Thrown when a picked photo is neither JPEG nor PNG. */
private class PhotoRefusal :
    Exception("Для сайта подходит фото JPEG или PNG")

/**
 * Отказ в медиа; [why] — причина отказа.
 */
private class MediaRefusal(why: String) : Exception(why)
