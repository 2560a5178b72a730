package ru.pelvovan.app.ui.admin.sections

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.addBlogRubric
import ru.pelvovan.app.data.remote.deleteBlogRubric
import ru.pelvovan.app.data.remote.orderBlogRubrics
import ru.pelvovan.app.data.remote.renameBlogRubric
import ru.pelvovan.app.data.remote.restoreBlogRubric
import ru.pelvovan.app.data.remote.userMessage

class PoolSettingsViewModel(private val api: ApiService) : ViewModel() {

    private val _state = MutableStateFlow(PoolSettingsState())
    val state: StateFlow<PoolSettingsState> = _state.asStateFlow()

    /** Добавить рубрику; сервер может вернуть ранее убранную с тем же названием. */
    fun addRubric(title: String, onDone: () -> Unit) =
        saveSaying(onDone, waitUpload = false) {
            val saved = addBlogRubric(api, title.trim())
            rubricsChanged()
            if (saved.restored) "Рубрика «${saved.rubric.title}» вернулась вместе со своими статьями"
            else "Рубрика «${saved.rubric.title}» добавлена"
        }

    /** Переименовать. */
    fun renameRubric(id: String, title: String, onDone: () -> Unit) =
        saveSaying(onDone, waitUpload = false) {
            val saved = renameBlogRubric(api, id, title.trim())
            rubricsChanged()
            "Рубрика теперь называется «${saved.rubric.title}»"
        }

    /** Вернуть убранную рубрику. */
    fun restoreRubric(id: String) =
        saveSaying({}, waitUpload = false) {
            val saved = restoreBlogRubric(api, id)
            rubricsChanged()
            "Рубрика «${saved.rubric.title}» вернулась — в конце списка"
        }

    /** Удалить рубрику. */
    fun removeRubric(id: String, title: String, onDone: () -> Unit) =
        saveSaying(onDone, waitUpload = false) {
            val saved = deleteBlogRubric(api, id)
            rubricsChanged()
            if (saved.deactivated) "Рубрика «$title» убрана из списка. Статьи в ней остались: ${saved.articles}"
            else "Рубрика «$title» удалена"
        }

    /** Сдвинуть активную рубрику на [delta] позиций: сразу локально, затем порядок
     *  уходит на сервер; при ошибке прежний порядок возвращается. */
    fun moveRubric(id: String, delta: Int) {
        // Nothing happens until the rubrics have loaded.
        val list = _state.value.rubrics ?: return
        val active = list.items.filter { it.active }
        val from = active.indexOfFirst { it.id == id }
        val to = from + delta
        // An unknown id or a move past either end does nothing. For example, delta = -1 on the
        // first active rubric gives to = -1.
        if (from < 0 || to !in active.indices) return
        // Moves one element. With active [A, B, C], from = 0 and delta = 2: removeAt leaves [B,
        // C], and add at 2 gives [B, C, A].
        val reordered = active.toMutableList().apply { add(to, removeAt(from)) }
        // Inactive rubrics always stay after the active ones, in their previous order.
        val next = list.copy(items = reordered + list.items.filterNot { it.active })
        _state.update { it.copy(rubrics = next) }
        viewModelScope.launch {
            // The full id list is sent, inactive rubrics included.
            runCatching { orderBlogRubrics(api, next.items.map { it.id }) }
                .onSuccess { confirmed ->
                    _state.update {
                        // Only the server's confirmed rows are shown, with inactive rows from the
                        // local list appended again so they stay after the active ones.
                        it.copy(rubrics = confirmed.copy(
                            items = confirmed.items +
                                    next.items.filterNot { row -> row.active },
                        ))
                    }
                    loadArticles()
                }
                .onFailure { e ->
                    // Вернуть прежний порядок и показать ошибку.
                    val detail = userMessage(e).takeIf { it.isNotBlank() }?.let { ": $it" }.orEmpty()
                    // Restores the list captured before the move, which also undoes the optimistic
                    // update made above.
                    _state.update { it.copy(rubrics = list, message = "Порядок не сохранился$detail") }
                }
        }
    }
}
