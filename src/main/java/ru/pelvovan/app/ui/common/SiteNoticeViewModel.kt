package ru.pelvovan.app.ui.common

import androidx.compose.ui.graphics.ImageBitmap
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import io.ktor.client.call.body
import io.ktor.client.request.get
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.SessionStore
import kotlinx.serialization.Serializable

/*
 * Загружает уведомления с сайта (public/pool) и предоставляет их UI. Закрытие уведомления
 * запоминается в SessionStore по его версии.
 */
class SiteNoticeViewModel(
    private val api: ApiService,
    private val session: SessionStore,
) : ViewModel() {

    private val _notices = MutableStateFlow<List<SiteNotice>>(emptyList())
    val notices: StateFlow<List<SiteNotice>> = _notices.asStateFlow()

    /** Декодированные картинки уведомлений, по URL. Нет записи — картинки нет (или не загрузилась). */
    private val _images = MutableStateFlow<Map<String, ImageBitmap>>(emptyMap())
    val images: StateFlow<Map<String, ImageBitmap>> = _images.asStateFlow()

    /**
     * Активный эффект. Пара: список эффектов уведомления, длительность в мс.
     * null — эффекта сейчас нет.
     */
    private val _effect = MutableStateFlow<Pair<List<String>, Long>?>(null)
    val effect: StateFlow<Pair<List<String>, Long>?> = _effect.asStateFlow()

    fun load() {
        viewModelScope.launch {
            // Any request or parse failure ends the load silently and keeps the current notices.
            val notice = runCatching {
                api.client.get("public/pool").body<PublicPoolNotice>()
            }.getOrNull() ?: return@launch
            // A non-null announcements list wins even when empty. The single announcement is used
            // only when the list is null.
            val list = (notice.announcements ?: listOfNotNull(notice.announcement))
            // If reading closed versions fails, nothing counts as closed.
            val closed = runCatching { session.closedNotices() }.getOrDefault(emptySet())
            val visible = list
                .filter { !it.text.isBlank() && !it.version.isBlank() && it.version !in closed }
            _notices.value = visible

            // Картинки подгружаем по очереди, пропуская уже загруженные.
            visible.forEach { n ->
                val url = n.image?.url ?: return@forEach
                // A failed image leaves no entry, so the next load retries it.
                if (url in _images.value) return@forEach
                api.noticeImage(url)?.let { _images.value = _images.value + (url to it) }
            }

            // Эффект берём у первого видимого уведомления с эффектом и непустым id.
            // Для режима "once" не берём уже показанное; остальные режимы показываются каждый раз.
            val shownOnce = runCatching { session.shownNoticeEffects() }.getOrDefault(emptySet())
            val effectNotice = visible.firstOrNull {
                it.effectList.isNotEmpty() && it.id.isNotBlank() &&
                    !(it.effectMode == "once" && it.id in shownOnce)
            } ?: return@launch
            // An effect already on screen is never replaced. A "once" effect is marked as shown
            // only when it is actually taken here, so it is not spent while another effect is
            // active.
            if (_effect.value == null) {
                if (effectNotice.effectMode == "once") {
                    runCatching { session.markNoticeEffect(effectNotice.id) }
                }
                // Seconds become milliseconds, for example 5 becomes 5000.
                _effect.value = effectNotice.effectList to effectNotice.effectSeconds * 1000L
            }
        }
    }

    fun close(n: SiteNotice) {
        // Every notice with this version is hidden at once, even if saving fails.
        _notices.value = _notices.value.filterNot { it.version == n.version }
        viewModelScope.launch { runCatching { session.closeNotice(n.version) } }
    }

    /** Сбрасывает текущий эффект. */
    fun effectDone() {
        _effect.value = null
    }
}

/**
 * Both keys default to null, so a payload carrying either one decodes.
 */
@Serializable
private data class PublicPoolNotice(
    val announcement: SiteNotice? = null,
    val announcements: List<SiteNotice>? = null,
)
