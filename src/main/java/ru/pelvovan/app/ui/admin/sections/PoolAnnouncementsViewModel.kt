/*
 * Keeps the admin announcements screen state in one StateFlow: load fetches the list from the site
 * endpoint, open selects an announcement and fetches its preview image, and close clears both. All
 * changes go through update, so coroutine results are applied to the latest state.
 */
package ru.pelvovan.app.ui.admin.sections

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import io.ktor.client.call.body
import io.ktor.client.request.get
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.userMessage
import ru.pelvovan.app.ui.common.noticeImage

class PoolAnnouncementsViewModel(private val api: ApiService) : ViewModel() {
    private val _state = MutableStateFlow(AnnouncementsState())
    val state: StateFlow<AnnouncementsState> = _state.asStateFlow()

    fun load() {
        // Clears any earlier error, and both success and failure turn loading off again.
        _state.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            runCatching { api.client.get("pool-settings/site/announcements").body<AdminAnnouncements>() }
                .onSuccess { data -> _state.update { it.copy(loading = false, items = data.items) } }
                .onFailure { e -> _state.update { it.copy(loading = false, error = e.userMessage()) } }
        }
    }

    /** Открыть анонс и загрузить картинку его превью. */
    fun open(a: AdminAnnouncement) {
        _state.update { it.copy(open = a, image = null) }
        viewModelScope.launch {
            val img = api.noticeImage(a.preview?.image?.url)
            // Keeps the image only if the same announcement is still open, so a slow fetch after
            // closing or opening another one never shows a stale preview.
            _state.update { if (it.open?.id == a.id) it.copy(image = img) else it }
        }
    }

    fun close() = _state.update { it.copy(open = null, image = null) }
}
