package ru.pelvovan.app.ui.client

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import ru.pelvovan.app.data.remote.SessionStore

class BirthdayFxViewModel(private val session: SessionStore) : ViewModel() {
    private val _pending = MutableStateFlow<String?>(null)
    val pending = _pending.asStateFlow()

    /** Берём первого именинника, которого ещё не поздравляли на этом устройстве.
     *  Несколько именинников разом ⇒ показываем по одному. */
    fun offer(ids: List<String>) {
        // Skip while a greeting is pending, so only one shows at a time.
        if (ids.isEmpty() || _pending.value != null) return
        viewModelScope.launch {
            // A failed read counts as nothing shown yet.
            val shown = runCatching { session.shownNoticeEffects() }.getOrDefault(emptySet())
            ids.firstOrNull { "bday:$it" !in shown }?.let { _pending.value = it }
        }
    }

    /** Помечаем поздравление показанным, повторно оно не предлагается. */
    fun done(id: String) {
        // Cleared at once. A failed mark is ignored, so this id may be offered again.
        _pending.value = null
        viewModelScope.launch { runCatching { session.markNoticeEffect("bday:$id") } }
    }
}
