package ru.pelvovan.app.ui.search

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.pelvovan.app.data.remote.AnswerCard
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.SearchTarget
import ru.pelvovan.app.data.remote.SessionStore
import ru.pelvovan.app.data.remote.search
import ru.pelvovan.app.data.remote.searchFeedback
import ru.pelvovan.app.data.remote.userMessage

/**
 * Поиск «кому что предложить». Раскрытие — по группе, через поиск с kind. Недавние запросы хранятся
 * на устройстве, отдельным списком для каждого владельца.
 */
class SearchViewModel(
    private val api: ApiService,
    private val store: SessionStore,
    private val owner: String,
) : ViewModel() {
    private val _state = MutableStateFlow(SearchState())
    val state: StateFlow<SearchState> = _state.asStateFlow()

    private var job: Job? = null

    /** Репортнутые исходы карточек — «intent:outcome»; не шлём один и тот же исход дважды. */
    private val reported = mutableSetOf<String>()

    init {
        viewModelScope.launch {
            val mine = readBook().lists.firstOrNull { it.owner == owner }?.items.orEmpty()
            _state.update { it.copy(recent = mine) }
        }
    }

    /** Ввод поиска: текст и сброс «про кого», поиск — после 250-мс дебаунса. */
    fun onQuery(text: String) {
        // If the edited text still matches the answered q, about and beforeAbout stay, so the
        // single-person page is not lost.
        val keepAnswer = normalized(text) == _state.value.answer?.q
        _state.update { st ->
            if (keepAnswer) st.copy(query = text)
            else st.copy(query = text, about = null, beforeAbout = null)
        }
        schedule(delayMs = 250)
    }

    /** Полный поиск с текущим текстом поля (IME-«Найти») мгновенно, минуя 250-мс дебаунс. */
    fun searchNow() = schedule(delayMs = 0)

    /** Подставить недавний запрос в поиск и сразу искать. */
    fun useRecent(text: String) {
        _state.update { it.copy(query = text, about = null, beforeAbout = null) }
        schedule(delayMs = 0)
    }

    /** Поставить вопрос и тут же искать. */
    fun ask(q: String) = useRecent(q)

    /**
     * Уточнение: тот же вопрос с about и/или другим q.
     * СРАЗУ спиннер на ответе и без дебаунса.
     */
    fun refine(target: SearchTarget) {
        val st = _state.value
        val q = normalized(target.q ?: st.answer?.q ?: st.query)
        if (q.length < 2) return
        val about = target.about
        job?.cancel()
        _state.update { it.copy(loading = true, error = null) }
        job = viewModelScope.launch {
            try {
                val answer = api.search(q = q, about = about)
                // Each new answer clears this set, so feedback on its cards can be sent again.
                reported.clear()
                // beforeAbout keeps the first list seen. After several refines in a row,
                // backToList still returns to that first list.
                _state.update {
                    it.copy(
                        answer = answer,
                        loading = false,
                        expanded = emptySet(),
                        moreLoading = emptySet(),
                        about = about,
                        beforeAbout = it.beforeAbout ?: it.answer,
                        hidden = emptySet(),
                    )
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that a search replaced by a newer one does not show
                // as an error.
                throw e
            } catch (e: Throwable) {
                _state.update { it.copy(loading = false, error = e.userMessage()) }
            }
        }
    }

    /** «← Назад» со страницы одного человека обратно к списку с тем же вопросом. */
    fun backToList() {
        // This does nothing when there is no saved list to return to.
        val prev = _state.value.beforeAbout ?: return
        job?.cancel()
        reported.clear()
        _state.update {
            it.copy(
                answer = prev,
                beforeAbout = null,
                about = null,
                loading = false,
                error = null,
                moreLoading = emptySet(),
                expanded = emptySet(),
                hidden = emptySet(),
            )
        }
    }

    /** Тап карточки в поиске — сигнал acted (фоном, ошибки глушим). */
    fun acted(card: AnswerCard) = feedback(card, "acted")

    /**
     * «Не то»: локально открепить карточку + репорт not_it.
     * Тихий на фейле: открепление остаётся локально, слать повторно не будем.
     */
    fun notIt(card: AnswerCard) {
        _state.update { it.copy(hidden = it.hidden + card.intent) }
        feedback(card, "not_it")
    }

    private fun feedback(card: AnswerCard, outcome: String) {
        if (card.intent.isBlank()) return
        // The key is recorded before sending, so a failed send is never retried, and the same
        // outcome for one intent goes out at most once per answer.
        if (!reported.add("${card.intent}:$outcome")) return
        viewModelScope.launch {
            try {
                api.searchFeedback(card.intent, outcome)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                // не беспокоим пользователя: поиск остаётся живым; второй такой же исход больше не шлём
            }
        }
    }

    private fun schedule(delayMs: Long) {
        job?.cancel()
        val q = normalized(_state.value.query)
        // Fewer than 2 characters clears the answer and all related state, with no request.
        if (q.length < 2) {
            _state.update {
                it.copy(
                    answer = null,
                    loading = false,
                    error = null,
                    expanded = emptySet(),
                    moreLoading = emptySet(),
                    about = null,
                    beforeAbout = null,
                    hidden = emptySet(),
                )
            }
            return
        }
        // Уже есть ответ именно на этот q — спиннер не нужен: приём «q не менялся, не дёргаем».
        if (delayMs > 0 && _state.value.answer?.q == q && _state.value.error == null) {
            _state.update { it.copy(loading = false) }
            return
        }
        // about is read now, so the delayed search uses the person chosen when it was scheduled.
        val keepAbout = _state.value.about
        job = viewModelScope.launch {
            delay(delayMs)
            // The spinner comes on only after the delay, so typing inside the 250 ms window does
            // not make it flash.
            _state.update { it.copy(loading = true, error = null) }
            try {
                val answer = api.search(q = q, about = keepAbout)
                reported.clear()
                _state.update {
                    it.copy(answer = answer, loading = false, expanded = emptySet(), moreLoading = emptySet(), hidden = emptySet())
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                _state.update { it.copy(loading = false, error = e.userMessage()) }
            }
        }
    }

    /** «Ещё N · отрасль»: догрузить расширенную выборку по группе kind и РАСКРЫТЬ её (items подменяем на all). */
    fun more(kind: String) {
        val ans = _state.value.answer ?: return
        // Only one load per kind can run at a time.
        if (kind in _state.value.moreLoading) return
        val curOwner = ans.q
        val keepAbout = _state.value.about
        _state.update { it.copy(moreLoading = it.moreLoading + kind) }
        viewModelScope.launch {
            try {
                val r = api.search(q = ans.q, only = kind, limit = 20, about = keepAbout)
                val expanded = r.groups.firstOrNull { it.kind == kind }
                _state.update { st ->
                    val a = st.answer
                    // The reply is dropped if the answer now on screen is for another q, for
                    // example after the user typed something new; the group's spinner is still
                    // cleared.
                    if (a == null || a.q != curOwner) {
                        st.copy(moreLoading = st.moreLoading - kind)
                    } else {
                        val groups = a.groups.map { g ->
                            if (g.kind == kind && expanded != null && expanded.items.size >= g.items.size) expanded else g
                        }
                        st.copy(
                            moreLoading = st.moreLoading - kind,
                            answer = a.copy(groups = groups),
                            expanded = st.expanded + kind,
                        )
                    }
                }
            } catch (e: CancellationException) {
                // гасим лоадер сразу, иначе спиннер группы остался бы висеть
                _state.update { it.copy(moreLoading = it.moreLoading - kind) }
                throw e
            } catch (e: Throwable) {
                _state.update { it.copy(moreLoading = it.moreLoading - kind, error = e.userMessage()) }
            }
        }
    }

    /** Запоминаем запрос (от 2 символов) первым в списке, без повторов без учёта регистра, максимум 8. */
    fun rememberQuery() {
        val q = normalized(_state.value.query)
        if (q.length < 2) return
        // With recent ["Kotlin", "java"] and q "kotlin", the result is ["kotlin", "java"].
        val updated = (listOf(q) + _state.value.recent.filterNot { it.equals(q, ignoreCase = true) }).take(8)
        _state.update { it.copy(recent = updated) }
        saveMine(updated)
    }

    fun clearRecent() {
        _state.update { it.copy(recent = emptyList()) }
        saveMine(emptyList())
    }

    /**
     * Перезаписывает свой список недавних в общей книге, чужие списки сохраняет как есть;
     * всего не больше 6 списков, пустая книга удаляет запись. Ошибки записи глушим.
     */
    private fun saveMine(items: List<String>) {
        viewModelScope.launch {
            // The book is read again from the store on each save, so other owners' current lists
            // are kept.
            val others = readBook().lists.filterNot { it.owner == owner }
            // The own list goes first, then the others in stored order. With 6 other lists plus
            // this one, the last other list is dropped.
            val lists = (if (items.isEmpty()) others else listOf(RecentList(owner, items)) + others).take(6)
            runCatching {
                store.setRecentSearches(if (lists.isEmpty()) null else recentJson.encodeToString(RecentBook.serializer(), RecentBook(lists)))
            }
        }
    }

    /** Нет записи или она не читается — пустая книга. */
    private suspend fun readBook(): RecentBook =
        runCatching { store.recentSearches()?.let { recentJson.decodeFromString(RecentBook.serializer(), it) } }
            .getOrNull() ?: RecentBook()
}

/** Запрос без крайних пробелов и с одиночными пробелами внутри — так его сравниваем и отправляем. */
private fun normalized(text: String): String = text.trim().replace(Regex("\\s+"), " ")
