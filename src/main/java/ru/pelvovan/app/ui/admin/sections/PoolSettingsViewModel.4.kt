package ru.pelvovan.app.ui.admin.sections

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.PoolArticleRequest
import ru.pelvovan.app.data.remote.blogRubrics
import ru.pelvovan.app.data.remote.deletePoolArticle
import ru.pelvovan.app.data.remote.orderPoolArticles
import ru.pelvovan.app.data.remote.userMessage

class PoolSettingsViewModel(private val api: ApiService) : ViewModel() {

    private val _state = MutableStateFlow(PoolSettingsState())
    val state: StateFlow<PoolSettingsState> = _state.asStateFlow()

    fun saveArticle(id: String?, body: PoolArticleRequest) {
        val done = when {
            id != null -> "Статья сохранена"
            body.published -> "Статья добавлена"
            else -> "Статья добавлена черновиком"
        }
        save(done, onDone = {}) {
            if (id != null) api.updatePoolArticle(id, body) else api.createPoolArticle(body)
        }
    }

    /**
     * Each done event gets a new number, so two deletions of the same id are still told apart.
     */
    private var articleDoneRequest = 0

    fun deleteArticle(id: String) {
        save("Статья удалена", {}, false) {
            api.deletePoolArticle(id)
            _state.update { st ->
                st.copy(
                    articles = st.articles?.let { arts ->
                        arts.copy(items = arts.items.filterNot { it.id == id })
                    },
                    articlesError = null,
                    articleDone = PoolArticleDone(++articleDoneRequest, id, null),
                )
            }
            loadArticles()
        }
    }

    fun articleDoneTaken(done: PoolArticleDone) {
        // Clears only the event that was handled, so a newer event arriving meanwhile is kept.
        _state.update { if (it.articleDone == done) it.copy(articleDone = null) else it }
    }

    fun moveArticle(id: String, delta: Int, among: List<String>? = null) {
        val arts = _state.value.articles ?: return
        // When among is given, the neighbour is taken from that subset, so moving C by -1 among
        // [A, C] makes [C, A, B].
        val ids = among ?: arts.items.map { it.id }
        val from = ids.indexOf(id)
        val to = ids.getOrNull(from + delta)
        if (from < 0 || to == null) return
        val a = arts.items.indexOfFirst { it.id == id }
        val b = arts.items.indexOfFirst { it.id == to }
        if (a < 0 || b < 0) return
        // Moves the article into its neighbour's slot. Removing first shifts later indexes, so
        // moving A by +1 in [A, B, C] gives [B, A, C].
        val moved = arts.items.toMutableList().apply { add(b, removeAt(a)) }
        val reordered = arts.copy(items = moved)
        // Snapshot of the list for rollback if the server rejects the new order.
        val before = arts
        // Show the new order at once; roll back if the server rejects it.
        _state.update { it.copy(articles = reordered) }
        viewModelScope.launch {
            runCatching { api.orderPoolArticles(moved.map { it.id }) }
                .onSuccess { takeArticles(it) }
                .onFailure {
                    // A blank message adds no suffix to the error text.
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

    fun loadRubrics() {
        viewModelScope.launch {
            runCatching { api.blogRubrics(true) }
                .onSuccess { r -> _state.update { st -> st.copy(rubrics = r, rubricsError = null) } }
                .onFailure { e ->
                    val message = e.userMessage().ifBlank { "Нет ответа" }
                    // The error shows only before any rubrics have loaded. After that, the old
                    // list stays.
                    _state.update { st ->
                        if (st.rubrics == null) {
                            st.copy(rubricsError = message)
                        } else st
                    }
                }
        }
    }

    private suspend fun rubricsChanged() {
        val r = api.blogRubrics(true)
        _state.update { it.copy(rubrics = r, rubricsError = null) }
        loadArticles()
    }

}
