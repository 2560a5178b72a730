/*
 * Keeps the state of the staff events screen in one StateFlow: the event list, the opened event
 * with its roster, the cover editor, the file viewer and a message or error. Each action launches
 * a coroutine in viewModelScope, calls ApiService and folds the result into state with update.
 * Results that arrive late are dropped when the opened event id, the cover session or the viewer
 * instance has changed. The cover flow follows a fixed order: startCover opens a session,
 * pickCover and dropCover work within it, and endCover bumps the counter so that pending results
 * are ignored. Mutations go through one of two helpers: perform reports through message or error,
 * while performThen also calls onDone and reloads the list.
 */
package ru.pelvovan.app.ui.admin.sections

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.pelvovan.app.PickedFile
import ru.pelvovan.app.decodeThumbnail
import ru.pelvovan.app.shrinkImage
import ru.pelvovan.app.core.design.ViewedFile
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.EventForm
import ru.pelvovan.app.data.remote.EventMember
import ru.pelvovan.app.data.remote.StaffEvent
import ru.pelvovan.app.data.remote.userMessage
import ru.pelvovan.app.data.remote.staffEvents
import ru.pelvovan.app.data.remote.eventRoster
import ru.pelvovan.app.data.remote.createEvent
import ru.pelvovan.app.data.remote.deleteEvent
import ru.pelvovan.app.data.remote.eventReceipts
import ru.pelvovan.app.data.remote.editEvent
import ru.pelvovan.app.data.remote.markEventPaid
import ru.pelvovan.app.data.remote.unmarkEventPaid

class EventsViewModel(private val api: ApiService) : ViewModel() {
    /**
     * All writes go through update, so results from coroutines that finish at about the same time
     * are each applied to the latest state and none overwrites the others.
     */
    private val _state = MutableStateFlow(EventsState())
    val state: StateFlow<EventsState> = _state.asStateFlow()

    /** Эпоха заливки обложки: растёт на каждое открытие и закрытие cover-блока. */
    private var coverSession = 0

    /**
     * Loading starts as soon as the model is created, so the first collected state already has
     * loading set.
     */
    init {
        refresh()
    }

    fun refresh() {
        // The previous error is cleared before the load; loading stays true until the coroutine
        // succeeds or fails.
        _state.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            runCatching { api.staffEvents().items }
                .onSuccess { items ->
                    _state.update {
                        it.copy(
                            loading = false,
                            items = items,
                            open = it.open?.let { e -> items.firstOrNull { n -> n.id == e.id } ?: e },
                        )
                    }
                }
                .onFailure { e ->
                    _state.update { it.copy(loading = false, error = e.userMessage()) }
                }
        }
    }

    /** Открыть мероприятие: показываем уже пришедшую карточку и сразу подгружаем состав. */
    fun openEvent(event: StaffEvent) {
        // Clears the previous event's members so they are not shown while the new roster loads.
        _state.update { it.copy(open = event, members = emptyList(), rosterLoading = true) }
        loadRoster(event.id)
    }

    private fun loadRoster(id: String) {
        viewModelScope.launch {
            runCatching { api.eventRoster(id).items }
                .onSuccess { items ->
                    _state.update { if (it.open?.id != id) it else it.copy(rosterLoading = false, members = items) }
                }
                .onFailure { e ->
                    _state.update { if (it.open?.id != id) it else it.copy(rosterLoading = false, error = e.userMessage()) }
                }
        }
    }

    fun closeEvent() {
        _state.update { it.copy(open = null, members = emptyList()) }
    }

    /** Создать мероприятие; в итоговом сообщении — сколько клиентов получили уведомление. */
    fun create(form: EventForm) {
        viewModelScope.launch {
            runCatching { api.createEvent(form) }
                .onSuccess { result ->
                    val note = if (result.announced > 0) " · уведомление ушло клиентам: ${result.announced}" else ""
                    _state.update { it.copy(message = "«${form.title}» создано$note") }
                    // The list is reloaded so the new event appears; a failure only sets message
                    // and leaves error untouched.
                    refresh()
                }
                .onFailure { e ->
                    _state.update { it.copy(message = e.userMessage()) }
                }
        }
    }

    /**
     * Открыть блок обложки новой эпохой и, если обложка уже есть, подгрузить её превью.
     * Превью применяется, только если эпоха и файл не сменились за время загрузки.
     */
    fun startCover(id: String?) {
        // Pre-increment gives each call a number greater than any earlier one, including numbers
        // consumed by endCover.
        val session = ++coverSession
        _state.update { it.copy(cover = EventCover(id = id, session = session)) }
        // A null id opens an empty block, so there is no preview to fetch.
        if (id == null) return
        viewModelScope.launch {
            // Any failure in download or decoding gives a null bitmap, and no error or message is
            // shown.
            val bitmap = runCatching {
                val bytes = api.fileBytes(id).first
                // Decoding runs on the Default dispatcher rather than the main thread, with 640
                // passed to decodeThumbnail.
                withContext(Dispatchers.Default) { decodeThumbnail(bytes, 640) }
            }.getOrNull()
            _state.update { st ->
                val current = st.cover
                // The preview is dropped if the block was closed (null), reopened (different
                // session), or its file was replaced by pickCover or dropCover (different id).
                if (current == null || current.session != session || current.id != id) st
                else st.copy(cover = current.copy(bitmap = bitmap))
            }
        }
    }

    /**
     * Залить выбранную картинку обложкой. Файл неподходящего типа не заливается;
     * результат применяется, только если эпоха обложки не сменилась.
     */
    fun pickCover(picked: PickedFile) {
        // Without an open cover block the pick is ignored; the session is captured to detect a
        // reopen before the upload finishes.
        val session = _state.value.cover?.session ?: return
        _state.update { it.copy(cover = it.cover?.copy(uploading = true)) }
        viewModelScope.launch {
            runCatching {
                val file = withContext(Dispatchers.Default) { shrinkImage(picked) }
                // The type is normalised before the check, e.g. "image/JPEG; charset" becomes
                // "image/jpeg". A null result means the type was rejected, and the user sees the
                // JPG/PNG hint.
                if (file.mime.substringBefore(';').trim().lowercase(Locale.ROOT) !in COVER_MIMES) return@runCatching null
                val uploaded = api.uploadFile(file, kind = "other")
                val mime = uploaded.mime?.substringBefore(';')?.trim()?.lowercase(Locale.ROOT)
                // The type reported by the server is checked again; a null mime from the server is
                // accepted.
                if (mime != null && mime !in COVER_MIMES) return@runCatching null
                val id = uploaded.id
                // The thumbnail is decoded from the local shrunk bytes, so the uploaded file is
                // not downloaded again.
                id to withContext(Dispatchers.Default) { decodeThumbnail(file.bytes, 640) }
            }
                .onSuccess { pair ->
                    _state.update { st ->
                        val current = st.cover
                        // A stale session leaves state untouched, including the uploading flag of
                        // the newer block.
                        if (current == null || current.session != session) st
                        else if (pair == null) st.copy(
                            cover = current.copy(uploading = false),
                            message = "Картинка — фото JPG или PNG",
                        )
                        else st.copy(cover = current.copy(id = pair.first, bitmap = pair.second, uploading = false))
                    }
                }
                .onFailure { e ->
                    _state.update { st ->
                        st.copy(cover = st.cover?.copy(uploading = false), message = e.userMessage())
                    }
                }
        }
    }

    fun dropCover() {
        // The session is kept, but a preview still loading for the earlier id now fails the id
        // check in startCover and is dropped.
        _state.update { st -> st.copy(cover = st.cover?.copy(id = null, bitmap = null)) }
    }

    /** Карточка редактора закрылась — обрываем её загрузку на полпути. */
    fun endCover() {
        // Pending startCover and pickCover coroutines hold the old number, so their results no
        // longer match any block.
        coverSession++
        _state.update { it.copy(cover = null) }
    }

    /**
     * No roster id is passed, so only the message is set and nothing is reloaded.
     */
    fun edit(id: String, form: EventForm) = perform("Сохранено") {
        api.editEvent(id, form)
    }

    fun delete(id: String) {
        viewModelScope.launch {
            runCatching { api.deleteEvent(id) }
                .onSuccess {
                    // The card is closed and the list reloaded; a failure sets error rather than
                    // message.
                    _state.update { st -> st.copy(open = null, members = emptyList(), message = "Мероприятие удалено") }
                    refresh()
                }
                .onFailure { e ->
                    _state.update { st -> st.copy(error = e.userMessage()) }
                }
        }
    }

    /**
     * Passing eventId makes perform reload this event's roster after success.
     */
    fun signUp(eventId: String, athleteId: String) = perform("Записали", eventId) {
        api.signUpForEvent(eventId, athleteId)
    }

    fun signOut(eventId: String, athleteId: String) = perform("Убрали из списка", eventId) {
        api.cancelEventSignup(eventId, athleteId)
    }

    fun setPaid(eventId: String, member: EventMember, paid: Boolean) =
        perform(if (paid) "Оплата отмечена" else "Отметка снята", eventId) {
            // The participant is identified by member.athleteId; the message depends on paid.
            if (paid) api.markEventPaid(eventId, member.athleteId)
            else api.unmarkEventPaid(eventId, member.athleteId)
        }

    /** Выполнить действие и, если задан [rosterId], перечитать состав этого мероприятия. */
    private fun perform(done: String, rosterId: String? = null, block: suspend () -> Unit) {
        // Each call runs independently, with no ordering between concurrent actions.
        viewModelScope.launch {
            runCatching { block() }
                .onSuccess {
                    // Success clears error and sets message; failure sets error and leaves any
                    // earlier message in place.
                    _state.update { it.copy(message = done, error = null) }
                    if (rosterId != null) loadRoster(rosterId)
                }
                .onFailure { e -> _state.update { it.copy(error = e.userMessage()) } }
        }
    }

    /**
     * Квитанции мероприятия в просмотрщике. [member] `null` — квитанции за всё мероприятие,
     * иначе — только этого участника.
     */
    fun receipts(event: StaffEvent, member: EventMember?) {
        // With member null and title "Cup" this gives "Квитанции · Cup"; with a member it gives
        // "Квитанция · " plus the athlete's name.
        val subject = member?.athleteName ?: event.title
        val title = (if (member == null) "Квитанции · " else "Квитанция · ") + subject
        // This exact instance is kept, so the callbacks can tell whether the viewer still shows
        // this request.
        val requested = ViewedFile("event-${event.id}", title, loading = true)
        _state.update { it.copy(viewing = requested) }
        viewModelScope.launch {
            // A null athleteId asks for the receipts of the whole event.
            runCatching { api.eventReceipts(event.id, member?.athleteId) }
                .onSuccess { bytes ->
                    _state.update {
                        // If the viewer was closed or replaced before the bytes arrived, it is left as is.
                        if (it.viewing !== requested) it
                        else it.copy(viewing = requested.copy(loading = false, bytes = bytes, mime = "application/pdf"))
                    }
                }
                .onFailure { e ->
                    _state.update { if (it.viewing !== requested) it else it.copy(viewing = null, error = e.userMessage()) }
                }
        }
    }

    fun closeFile() {
        _state.update { it.copy(viewing = null) }
    }

    fun clearMessage() {
        _state.update { it.copy(message = null) }
    }

    /** Сохранить правки мероприятия; [onDone] узнаёт, получилось ли, — окно закрывается по успеху. */
    fun editEvent(id: String, form: EventForm, onDone: (Boolean) -> Unit) =
        performThen("Сохранено", id, onDone) { api.editEvent(id, form) }

    /** Удалить мероприятие; по успеху карточка закрывается. */
    fun deleteEvent(id: String, onDone: (Boolean) -> Unit) =
        performThen("Мероприятие удалено", null, { ok ->
            if (ok) _state.update { it.copy(open = null, members = emptyList()) }
            // The card is closed first, so the caller's callback sees the updated state.
            onDone(ok)
        }) { api.deleteEvent(id) }

    /** Записать ребёнка на мероприятие. */
    fun addToEvent(eventId: String, athleteId: String, onDone: (Boolean) -> Unit) =
        performThen("Записали", eventId, onDone) { api.signUpForEvent(eventId, athleteId) }

    /** Убрать участника из списка. */
    fun removeFromEvent(eventId: String, athleteId: String, onDone: (Boolean) -> Unit) =
        performThen("Убрали из списка", eventId, onDone) { api.cancelEventSignup(eventId, athleteId) }

    /** Отметить или снять оплату участника. */
    fun markPaid(eventId: String, athleteId: String, paid: Boolean, onDone: (Boolean) -> Unit) =
        performThen(if (paid) "Оплата отмечена" else "Отметка снята", eventId, onDone) {
            // Same as setPaid, but takes the athlete id directly.
            if (paid) api.markEventPaid(eventId, athleteId) else api.unmarkEventPaid(eventId, athleteId)
        }

    /**
     * Как [perform], но сообщает итог в [onDone] и перечитывает список, а при [rosterId] — и состав.
     */
    private fun performThen(done: String, rosterId: String?, onDone: (Boolean) -> Unit, block: suspend () -> Unit) {
        viewModelScope.launch {
            runCatching { block() }
                .onSuccess {
                    _state.update { it.copy(message = done, error = null) }
                    // onDone runs before the reloads start, so the caller can close its window at
                    // once.
                    onDone(true)
                    // The list is always reloaded after success; loading is set again until it
                    // finishes.
                    refresh()
                    // A null rosterId, as in deleteEvent, skips the roster reload.
                    if (rosterId != null) loadRoster(rosterId)
                }
                .onFailure { e ->
                    // Отказ показывается тем же тостом, что и итог: список и состав видят только message.
                    _state.update { it.copy(message = e.userMessage()) }
                    // On failure nothing is reloaded and error is not set.
                    onDone(false)
                }
        }
    }
}
