/*
 * Backs a pool settings screen: one immutable PoolSettingsState sits in a StateFlow that the UI
 * observes, and every change replaces it with a copy. loadAll and loadAllMoscow reset the state to
 * loading and fetch settings in viewModelScope. On success they chain media, schedule,
 * reminder-day and article loads; on failure they store an error message and stop. loadAllMedia
 * pages through media by cursor before publishing the combined list.
 */
package ru.pelvovan.app.ui.admin.sections

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.PoolArticlesResponse
import ru.pelvovan.app.data.remote.orderPoolDirections
import ru.pelvovan.app.data.remote.poolArticle
import ru.pelvovan.app.data.remote.poolArticles
import ru.pelvovan.app.data.remote.userMessage

/**
 * Управление настройками пула по региону.
 */
class PoolSettingsViewModel : ViewModel() {

    private val api: ApiService = ApiClientFactory.api
    private val articleCo = Worker.shared("pool:articles", viewModelScope)

    /** Текущий .docx/.odt из вкладки «Регламент» — читается при сохранении/загрузке. */
    private var pendingOdt: Triple<ByteArray, String, String?>? = null

    /** Номер последнего запроса статьи: ответы более ранних запросов игнорируются. */
    private var articleRequest = 0
    /** id статьи, которую сейчас запросили. */
    private var articleWanted: String? = null

    private val _state = MutableStateFlow(PoolSettingsState())
    val state: StateFlow<PoolSettingsState> = _state

    /**
     * Applies the transform f to the current state and publishes the result as the new value.
     */
    private fun upd(f: PoolSettingsState.() -> PoolSettingsState) {
        _state.value = _state.value.f()
    }

    /** Полная загрузка экрана (вход / смена региона): настройки + медиа + часы + напоминания. */
    fun loadAll(regionId: String) {
        // Starting from a fresh state keeps a previous region's data from showing while the new
        // one loads.
        _state.value = PoolSettingsState(loading = true)
        viewModelScope.launch {
            // On failure the error branch stores a message, using a fixed text when userMessage is
            // blank, and returns from the launch, so none of the follow-up loads run.
            val settings = runCatching { poolSettings(api, regionId) }
                .fold({ it }, { err ->
                    _state.value = _state.value.copy(
                        loading = false,
                        error = userMessage(err).ifBlank { "Не удалось загрузить настройки" },
                    )
                    return@launch
                })

            // AFISHA notices with texts "a\nb" and null give promoText "a\\nb", a newline, then an
            // empty line: one line per notice, with inner line breaks escaped. promoColor comes
            // from the first AFISHA notice, or is "".
            _state.value = _state.value.copy(
                loading = false,
                loaded = settings,
                thumbId = settings.poolPage?.thumbMediaId,
                promoText = settings.notices.filter { it.type == "AFISHA" }
                    .joinToString("\n") { (it.text ?: "").replace("\n", "\\n") },
                promoColor = settings.notices.firstOrNull { it.type == "AFISHA" }?.color ?: "",
                promoDirty = false, notice = null, saveError = null,
            )
            // These run only after settings succeed; loadAllMedia launches its own coroutine, so
            // it does not hold up the calls after it.
            loadAllMedia(regionId)
            refreshSchedule(regionId)
            loadReminderDays(regionId)
            loadArticles()
        }
    }

    /**
     * Загрузка без выбранного пользователем региона: те же списки, но по всем пулам.
     */
    fun loadAllMoscow() {
        _state.value = PoolSettingsState(loading = true)
        viewModelScope.launch {
            val settings = runCatching { poolSettings(api) }
                .fold({ it }, { err ->
                    _state.value = _state.value.copy(
                        loading = false,
                        error = userMessage(err).ifBlank { "Не удалось загрузить настройки" },
                    )
                    return@launch
                })
            // Unlike loadAll, only loaded is set here; thumbId and the promo fields keep the
            // defaults from the reset.
            _state.value = _state.value.copy(loading = false, loaded = settings)
            loadAllMedia()
            refreshSchedule(null)
            loadReminderDays(null)
            loadArticles()
        }
    }

    /** Полный список медиа: объединяем ответы по всем страницам (`items` + `nextCursor`). */
    private fun loadAllMedia(regionId: String? = null) {
        // mediaLoading is cleared only after the paging loop ends.
        _state.value = _state.value.copy(mediaLoading = true)
        viewModelScope.launch {
            var all = emptyList<PoolMedia>()
            var cursor: String? = null
            while (true) {
                // A failing page ends the loop and keeps what was already fetched: pages of 3 and
                // 2 items followed by a failure publish 5 items.
                val page = runCatching { poolMedia(api, cursor, poolId = regionId) }.getOrElse { break }
                all = all + page.items
                // A null nextCursor marks the last page.
                if (page.nextCursor == null) break
                cursor = page.nextCursor
            }
            _state.value = _state.value.copy(
                media = all,
                mediaLoading = false,
                allMediaIds = all.map { it.id },
            )
            // A thumbnail load is started for each media id after the list is published.
            all.forEach { loadThumb(it.id) }
        }
    }
}
