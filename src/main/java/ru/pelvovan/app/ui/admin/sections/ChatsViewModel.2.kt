package ru.pelvovan.app.ui.admin.sections

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import io.ktor.client.plugins.ResponseException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.ChatSearchHit
import ru.pelvovan.app.data.remote.ChatStaffThread
import ru.pelvovan.app.data.remote.ChatThread
import ru.pelvovan.app.data.remote.ClientRow
import ru.pelvovan.app.data.remote.chatSearch
import ru.pelvovan.app.data.remote.userMessage

class ChatsViewModel(private val api: ApiService) : ViewModel() {

    private val _state = MutableStateFlow(ChatsState())

    private var searchJob: Job? = null
    private var searchSeq = 0
    private var textJob: Job? = null
    private var textSeq = 0

    fun setQuery(text: String) {
        _state.update { it.copy(searchQuery = text) }
        val q = text.trim()
        val seq = ++searchSeq
        searchJob?.cancel()
        // Queries shorter than two characters after trimming send no request and clear the
        // results, so no old hits stay on screen.
        if (q.length < 2) {
            _state.update { it.copy(results = emptyList(), ids = emptySet(), query = "", searching = false) }
            return
        }
        searchJob = viewModelScope.launch {
            // Debounce: each keystroke cancels the previous job during this delay, so only the
            // last query within 300 ms reaches the server.
            delay(300)
            _state.update { it.copy(searching = true) }
            // runCatching also catches the CancellationException of a cancelled job, so the
            // sequence checks below are what drop stale or cancelled results.
            runCatching { api.clients(search = q, status = "any").items }
                .onSuccess { rows ->
                    if (seq == searchSeq) _state.update {
                        // Only the first 8 rows are shown, but ids keeps every returned id.
                        it.copy(
                            results = rows.take(8).map(::asThread),
                            ids = rows.map { r -> r.id }.toSet(),
                            query = q,
                            searching = false,
                        )
                    }
                }
                .onFailure {
                    if (seq == searchSeq) _state.update {
                        it.copy(results = emptyList(), ids = emptySet(), query = "", searching = false)
                    }
                }
        }
    }

    /** Поиск по переписке: запрос уходит после паузы во вводе, результаты попадают в состояние. */
    fun setTextQuery(text: String) {
        _state.update { it.copy(textQuery = text) }
        val q = text.trim()
        val seq = ++textSeq
        textJob?.cancel()
        if (q.length < 2) {
            _state.update { it.copy(threads = emptyList(), textResultsQuery = "", loading = false, error = null) }
            return
        }
        textJob = viewModelScope.launch {
            delay(350)
            _state.update { it.copy(loading = true, error = null) }
            runCatching { api.chatSearch(q).items }
                .onSuccess { rows ->
                    if (seq == textSeq) _state.update {
                        it.copy(threads = rows, textResultsQuery = q, loading = false)
                    }
                }
                .onFailure { e ->
                    if (seq != textSeq) return@onFailure
                    // A 404 is read as the chat search endpoint being absent on the server and
                    // gets its own message; other errors use userMessage().
                    val notDeployed = e is ResponseException && e.response.status.value == 404
                    val msg = if (notDeployed)
                        "\u0421\u0435\u0440\u0432\u0435\u0440 \u0435\u0449\u0451 \u043d\u0435 \u043e\u0431\u043d\u043e\u0432\u043b\u0451\u043d: \u043f\u043e\u0438\u0441\u043a \u043f\u043e \u043f\u0435\u0440\u0435\u043f\u0438\u0441\u043a\u0435 \u0437\u0430\u0440\u0430\u0431\u043e\u0442\u0430\u0435\u0442 \u043f\u043e\u0441\u043b\u0435 \u0432\u044b\u043a\u043b\u0430\u0434\u043a\u0438"
                    else e.userMessage()
                    _state.update { it.copy(error = msg, loading = false) }
                }
        }
    }

    /**
     * Bumping textSeq makes any in-flight search discard its result, so the cleared list is not
     * refilled after the thread opens.
     */
    fun openHit(hit: ChatSearchHit) {
        // Отменяем текущий поиск по переписке и сбрасываем его результаты перед открытием треда.
        textSeq++
        textJob?.cancel()
        _state.update {
            it.copy(
                textQuery = "",
                threads = emptyList(),
                textResultsQuery = "",
                loading = false,
                selectedId = hit.id,
            )
        }
        // Any kind other than "office" or "staff" opens the team chat.
        when (hit.kind) {
            "office" -> openThread(ChatThread(hit.clientId, hit.title))
            "staff" -> openStaffThread(ChatStaffThread(hit.clientId, hit.title))
            else -> openTeam()
        }
    }

    private fun asThread(client: ClientRow): ChatThread {
        // Last name comes first and null parts are dropped. For example, "Ivanov" with a null
        // first name gives "Ivanov", and an all-blank name gives null.
        val name = listOfNotNull(client.lastName, client.firstName)
            .joinToString(" ") { it.trim() }
            .trim()
            .ifBlank { null }
        return ChatThread(
            id = client.id,
            title = name,
            phone = client.phone,
            athletesText = client.athletes?.joinToString(", ") { a -> a.name }.takeIf { !it.isNullOrBlank() },
        )
    }

}
