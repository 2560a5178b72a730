/*
 * Runs the support section, covering the feed of support threads, one open thread, replies, status
 * changes and letters to recipients, all kept in a single state flow. Each public action first
 * updates state synchronously, for example by setting a busy flag or resetting fields. It then
 * launches a coroutine in viewModelScope that calls the API and folds the success or failure back
 * into state. Responses for a thread are applied only if that thread's clientId is still open. The
 * flags writing, statusBusy and sending block repeated submissions. After changes, refresh reloads
 * the feed and reloadThread quietly re-reads the open thread.
 */
package ru.pelvovan.app.ui.support

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.Dispatchers
import ru.pelvovan.app.PickedFile
import ru.pelvovan.app.core.design.ViewedFile
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.SessionStore
import ru.pelvovan.app.data.remote.SupportThread
import ru.pelvovan.app.data.remote.SupportThreadStatus
import ru.pelvovan.app.data.remote.SupportWriteRequest
import ru.pelvovan.app.data.remote.supportForward
import ru.pelvovan.app.data.remote.supportRecipients
import ru.pelvovan.app.data.remote.supportSetStatus
import ru.pelvovan.app.data.remote.supportThread
import ru.pelvovan.app.data.remote.supportThreads
import ru.pelvovan.app.data.remote.supportWaiting
import ru.pelvovan.app.data.remote.supportWrite
import ru.pelvovan.app.data.remote.userMessage
import ru.pelvovan.app.shrinkImage
import ru.pelvovan.app.data.remote.supportReply

/** Раздел «Поддержка»: лента тредов обращений, открытый тред и письма адресатам. */
class SupportViewModel(private val api: ApiService, private val session: SessionStore) : ViewModel() {

    /**
     * Every change goes through update, which applies its lambda to the current value, so results
     * from parallel coroutines each change only their own fields.
     */
    private val _state = MutableStateFlow(SupportState())
    val state: StateFlow<SupportState> = _state.asStateFlow()

    init {
        // The feed starts loading on construction, so threads and waitingTotal can be filled
        // before enter is ever called.
        refresh()
    }

    /** Куда можно писать («Написать…»). */
    fun loadRecipients() {
        // Clears leftovers of the previous write dialog; recipients from an earlier load stay
        // until the new list replaces them.
        _state.update { it.copy(writeError = null, written = false) }
        viewModelScope.launch {
            runCatching { api.supportRecipients() }
                .onSuccess { r -> _state.update { it.copy(recipients = r) } }
                .onFailure { e -> _state.update { it.copy(writeError = e.userMessage()) } }
        }
    }

    fun write(to: String, userId: String?, text: String) {
        // While a letter is in flight, further calls are ignored; blank text is rejected here, and
        // non-blank text is trimmed only when the request is built.
        if (_state.value.writing || text.isBlank()) return
        _state.update { it.copy(writing = true, writeError = null) }
        viewModelScope.launch {
            runCatching {
                api.supportWrite(SupportWriteRequest(to = to, userId = userId, text = text.trim()))
            }
                .onSuccess { r ->
                    _state.update { it.copy(writing = false, written = true,
                        message = if (r.name != null) "Отправлено: ${r.name}" else "Отправлено: ${r.sent} чел.") }
                    // The confirmation above shows r.name when it is present, otherwise the count
                    // r.sent (for example, 3 gives a three-person text); the feed is then
                    // reloaded.
                    refresh()
                }
                .onFailure { e -> _state.update { it.copy(writing = false, writeError = e.userMessage()) } }
        }
    }

    /**
     * Resets only the dialog flags, leaving recipients loaded.
     */
    fun writeClosed() {
        _state.update { it.copy(writeError = null, written = false) }
    }

    /** Вход во вкладку «Поддержка» — всегда начинаем с ленты. */
    fun enter() {
        // Drops the open thread and its messages so the screen falls back to the feed, then
        // reloads it.
        _state.update { it.copy(open = null, messages = emptyList(), client = null, threadError = null) }
        refresh()
    }

    fun refresh() {
        // On failure, loading ends and error is set, while the previous threads list stays shown.
        _state.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            runCatching { api.supportThreads() }
                .onSuccess { list ->
                    _state.update { it.copy(loading = false, threads = list.items, waitingTotal = list.waitingTotal) }
                }
                .onFailure { e -> _state.update { it.copy(loading = false, error = e.userMessage()) } }
        }
    }

    /**
     * Failures are ignored here, and on success only the waiting counter changes.
     */
    fun loadWaiting() {
        viewModelScope.launch {
            runCatching { api.supportWaiting() }.onSuccess { w -> _state.update { it.copy(waitingTotal = w.count) } }
        }
    }

    fun openThread(t: SupportThread) {
        // The status is seeded from the feed entry so it can be shown before the thread arrives;
        // messages are cleared so the previous thread's messages do not show under the new one.
        _state.update {
            it.copy(open = t, messages = emptyList(), client = null,
                threadStatus = SupportThreadStatus(t.status, t.statusAt, t.takenByName),
                threadLoading = true, threadError = null)
        }
        viewModelScope.launch {
            runCatching { api.supportThread(t.clientId) }
                .onSuccess { thread ->
                    // Ответ мог прийти уже после «назад» — в чужой открытый тред не кладём.
                    _state.update { s ->
                        if (s.open?.clientId != t.clientId) s
                        else s.copy(messages = thread.items, client = thread.client,
                            threadStatus = thread.thread ?: s.threadStatus,
                            threadLoading = false)
                    }
                }
                .onFailure { e -> _state.update {
                    // The same open-thread check as on success: a failure for a thread that is no
                    // longer open leaves state untouched.
                    if (it.open?.clientId != t.clientId) it else it.copy(threadLoading = false, threadError = e.userMessage())
                } }
        }
    }

    /**
     * Открыть тред участника по clientId: берём его из уже подгруженных тредов,
     * иначе собираем по имени; guest — тред гостя.
     */
    fun openThreadOf(clientId: String, name: String?, guest: Boolean) {
        // A thread already in the feed is reused with all its fields; otherwise a minimal one is
        // built from the arguments.
        val existing = _state.value.threads.find { it.clientId == clientId }
        // With guest = true, both status and guest are set; with guest = false, both are null, and
        // a blank name becomes null.
        val t = existing ?: SupportThread(
            clientId = clientId,
            name = name?.takeIf { it.isNotBlank() },
            status = if (guest) "guest" else null,
            guest = if (guest) true else null,
        )
        openThread(t)
    }

    /** Тихо перечитать открытый тред — без спиннера и сброса состояния. */
    private fun reloadThread(clientId: String) {
        viewModelScope.launch {
            // Unlike openThread, this neither shows a spinner nor clears fields, and client keeps
            // its previous value when the server returns none; failure only posts a message.
            runCatching { api.supportThread(clientId) }
                .onSuccess { thread ->
                    _state.update { s ->
                        if (s.open?.clientId != clientId) s
                        else s.copy(messages = thread.items, client = thread.client ?: s.client,
                            threadStatus = thread.thread ?: s.threadStatus)
                    }
                }
                .onFailure { e -> _state.update { it.copy(message = e.userMessage()) } }
        }
    }

    fun closeThread() {
        // Unlike enter, this also clears threadStatus before reloading the feed.
        _state.update { it.copy(open = null, messages = emptyList(), client = null, threadStatus = null, threadError = null) }
        refresh()
    }

    /** Сменить статус открытого треда. */
    fun setStatus(status: String) {
        // The open thread is captured now, so the request and the follow-up reload target this
        // clientId even if the user navigates away.
        val open = _state.value.open ?: return
        // statusBusy also blocks forward and send until this request finishes.
        if (_state.value.statusBusy) return
        _state.update { it.copy(statusBusy = true) }
        viewModelScope.launch {
            runCatching { api.supportSetStatus(open.clientId, status) }
                .onSuccess { r ->
                    val newStatus = r.status ?: status
                    _state.update { it.copy(statusBusy = false, message = supportStatusSetWords(newStatus)) }
                    // Перечитываем тред — чтобы UI отразил данные с бэка.
                    reloadThread(open.clientId)
                    // The thread reload and the feed refresh are separate launches, and either may
                    // finish first.
                    refresh()
                }
                .onFailure { e -> _state.update { it.copy(statusBusy = false, message = e.userMessage()) } }
        }
    }

    /** «Передать администратору» — диалог уходит в «Чаты». */
    fun forward() {
        val open = _state.value.open ?: return
        // Forwarding is refused while a status change or a reply is in flight.
        if (_state.value.statusBusy || _state.value.sending) return
        _state.update { it.copy(statusBusy = true) }
        viewModelScope.launch {
            runCatching { api.supportForward(open.clientId) }
                .onSuccess {
                    // Диалог теперь в «Чатах» → «Клиенты»: статус открытого треда — 'done'.
                    _state.update { s ->
                        val t = s.threadStatus
                        // The status becomes done only if this thread is still open and already
                        // had a non-null status; otherwise threadStatus is left as it was.
                        val updated = if (t != null && s.open?.clientId == open.clientId && t.status != null)
                            t.copy(status = "done") else t
                        s.copy(statusBusy = false, threadStatus = updated,
                            message = "Передано администратору: вопрос в «Чатах» → «Клиенты»")
                    }
                    // The re-read from the server can replace the local done status with whatever
                    // the backend reports.
                    reloadThread(open.clientId)
                    refresh()
                }
                .onFailure { e -> _state.update { it.copy(statusBusy = false, message = supportForwardError(e)) } }
        }
    }

    fun send(text: String, files: List<PickedFile> = emptyList()) {
        val open = _state.value.open ?: return
        // A reply needs either text or at least one file, and it waits out any pending send or
        // status change.
        if ((text.isBlank() && files.isEmpty()) || _state.value.sending || _state.value.statusBusy) return
        _state.update { it.copy(sending = true) }
        viewModelScope.launch { sendReply(files, open, text) }
    }

    /** Загружает вложения (предварительно ужатые) и отправляет ответ в обращение. */
    private suspend fun sendReply(files: List<PickedFile>, thread: SupportThread, text: String) {
        runCatching {
            // Files are handled one after another: each is shrunk on the Default dispatcher,
            // keeping CPU work off the main thread, and then uploaded; a failure on any file skips
            // the reply call.
            val ids = files.map { f ->
                val part = withContext(Dispatchers.Default) { shrinkImage(f) }
                api.uploadFile(part, "other").id
            }
            // Attachment ids go in the same order as the picked files.
            api.supportReply(thread.clientId, text.trim(), ids)
        }.onSuccess {
            // For guest threads, the confirmation includes the guest's phone or contact line.
            val msg = if (thread.isGuest()) guestReplyWords(guestContactLine(thread.phone, thread.contact)) else "Ответ отправлен"
            _state.update {
                it.copy(
                    sending = false,
                    sent = it.open?.clientId == thread.clientId,
                    message = msg
                )
            }
            // Quiet re-read so the new reply appears without a spinner.
            reloadThread(thread.clientId)
        }.onFailure { e -> _state.update { it.copy(sending = false, message = e.userMessage()) } }
    }

    /** Заметка в гостевом обращении: гостю она не уходит, её видят коллеги. */
    fun saveNote(text: String) = send(text)

    /**
     * Acknowledges the sent flag so it fires only once.
     */
    fun sentSeen() {
        _state.update { it.copy(sent = false) }
    }

    /** Вложение реплики — скачать и показать. */
    fun openFile(id: String, title: String) {
        // Each call creates a new object, and results are applied only while state still holds
        // this exact instance (checked with !==), so a later openFile or closeFile discards a
        // stale download, even for the same id.
        val requested = ViewedFile(id, title, loading = true)
        _state.update { it.copy(viewing = requested) }
        viewModelScope.launch {
            runCatching { api.fileBytes(id) }
                .onSuccess { (b, mime) -> _state.update { if (it.viewing !== requested) it else it.copy(viewing = requested.copy(loading = false, bytes = b, mime = mime)) } }
                .onFailure { e -> _state.update { if (it.viewing !== requested) it else it.copy(viewing = null, message = e.userMessage()) } }
        }
    }

    fun closeFile() { _state.update { it.copy(viewing = null) } }

    /** «Скопировано» — подтверждение после копирования почты/телефона. */
    fun contactCopied(email: Boolean) {
        // The message field is one shared, one-shot notice used by many actions here.
        _state.update { it.copy(message = if (email) "Почта скопирована" else "Номер скопирован") }
    }

    /**
     * Called once the notice has been shown, so it does not appear again.
     */
    fun clearMessage() { _state.update { it.copy(message = null) } }
}
