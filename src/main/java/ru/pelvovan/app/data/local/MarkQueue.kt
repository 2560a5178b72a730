package ru.pelvovan.app.data.local

import io.ktor.client.plugins.ResponseException
import io.ktor.serialization.ContentConvertException
import java.util.concurrent.CancellationException
import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.MarkRequest
import ru.pelvovan.app.data.remote.MarkResponse
import ru.pelvovan.app.data.remote.SessionStore
import ru.pelvovan.app.data.remote.isOffline
import ru.pelvovan.app.data.remote.userMessage

/** Очередь отметок тренера, которые ещё не ушли на сервер. */
class MarkQueue(
    private val api: ApiService, private val session: SessionStore,
    private val json: Json, private val scope: CoroutineScope,
) {
    private val _pending = MutableStateFlow<List<PendingMark>>(emptyList())
    val pending: StateFlow<List<PendingMark>> = _pending.asStateFlow()
    private var loadedFor: String? = null
    /** Отметки, дошедшие при досылке очереди, вместе с ответами сервера. */
    private val _delivered = MutableSharedFlow<List<Pair<PendingMark, MarkResponse>>>(extraBufferCapacity = 4)
    val delivered: SharedFlow<List<Pair<PendingMark, MarkResponse>>> = _delivered.asSharedFlow()
    /** Была ли последняя ошибка отправки обрывом связи. */
    private val _offline = MutableStateFlow(false)
    val offline: StateFlow<Boolean> = _offline.asStateFlow()
    /** Сообщения о потерянных отметках (последние десять). */
    private val _lost = MutableStateFlow<List<String>>(emptyList())
    val lost: StateFlow<List<String>> = _lost.asStateFlow()
    /** Сколько живёт отметка в очереди, мс: сутки. */
    private val liveFor = 86_400_000L
    private val listLock = Mutex()
    private val sendLock = Mutex()
    private var lastWasOffline = false

    suspend fun load() {
        val uid = session.userId() ?: return
        val scopeKey = "$uid@${session.server()}"
        // Очередь уже загружена для этого пользователя и сервера.
        if (loadedFor == scopeKey) return
        listLock.withLock {
            // Checked again under the lock, since another load may have finished while this one
            // waited.
            if (loadedFor == scopeKey) return@withLock
            val (raw, ownerKey) = session.pendingMarks()
            loadedFor = scopeKey
            // Очередь другого пользователя или сервера не показываем.
            _pending.value = when {
                // The stored owner has the same "uid@server" form that write saves.
                raw.isNullOrBlank() || ownerKey != scopeKey -> emptyList()
                else -> runCatching { json.decodeFromString(ListSerializer(PendingMark.serializer()), raw) }.getOrElse {
                    // Битый JSON: сохранённое стирается, а тренер получает сообщение.
                    session.setPendingMarks(null, null)
                    loseUnlocked("Сохранённые на телефоне отметки прочитать не удалось — поставьте их заново в ведомости тренировки.")
                    emptyList()
                }
            }
            val rawLost = session.lostMarks()
            _lost.value = rawLost?.let { runCatching { json.decodeFromString(ListSerializer(String.serializer()), it) }.getOrNull() }.orEmpty()
        }
        // Launched separately, so load does not wait on the network.
        scope.launch { drain() }
    }

    /** Ставит отметку в очередь и сразу пробует отправить её. Для пары
     *  (тренировка, спортсмен) в очереди хранится только последняя отметка. */
    suspend fun put(
        sessionId: String, athleteId: String,
        name: String, status: String, lateMinutes: Int?,
    ): MarkOutcome {
        val mark = PendingMark(sessionId, athleteId, status, lateMinutes, name,
            Clock.System.now().toString())
        replace(mark)
        // Очередь уже отправляется — отметка уйдёт вместе с ней.
        if (!sendLock.tryLock()) return MarkOutcome.Queued
        return try {
            val outcome = send(mark)
            // Связь есть — досылаем остальное.
            if (outcome !is MarkOutcome.Queued) drainUnlocked()
            outcome
        } finally { sendLock.unlock() }
    }

    /** Досылает очередь, если роль пользователя — coach, admin или owner. */
    suspend fun drain() {
        if (_pending.value.isEmpty()) return
        if (session.role() !in setOf("coach", "admin", "owner")) return
        val uid = session.userId() ?: return
        // The user or server changed since loading, so the queue is read again. load then starts
        // its own drain.
        if (loadedFor != "$uid@${session.server()}") { loadedFor = null; load(); return }
        sendLock.withLock { drainUnlocked() }
    }

    /** Досылает очередь по порядку; вызывается под sendLock. Число попыток
     *  ограничено, чтобы цикл не шёл бесконечно. Устаревшие отметки удаляются
     *  с сообщением тренеру. */
    private suspend fun drainUnlocked() {
        val sent = mutableListOf<Pair<PendingMark, MarkResponse>>()
        // The bound stops the loop when a mark keeps coming back as Queued after a temporary
        // server error, since it then stays at the head and is retried. For example, with 3 marks
        // and a steady 503 on the first, it is tried 11 times and then left for later.
        var attempts = _pending.value.size + 8
        while (attempts-- > 0) {
            val mark = _pending.value.firstOrNull() ?: break
            if (expired(mark)) { forget(mark); lose(
                "${who(mark)}отметка так и не ушла: телефон был без связи больше суток. " +
                "Поставьте её заново в ведомости тренировки."); continue }
            when (val outcome = send(mark)) {
                is MarkOutcome.Sent -> sent.add(mark to outcome.response)
                is MarkOutcome.Refused -> Unit
                // With no connection, the rest would fail too, so the loop stops. After a
                // temporary server error it keeps retrying until attempts run out.
                MarkOutcome.Queued -> if (lastWasOffline) break
            }
        }
        // tryEmit does not wait. With no collector, or with the buffer full, the batch is not
        // delivered.
        if (sent.isNotEmpty()) _delivered.tryEmit(sent)
    }

    /** Одна попытка отправить отметку. Ответ, который не удалось разобрать,
     *  всё равно считается отправкой. */
    private suspend fun send(mark: PendingMark): MarkOutcome {
        val response = try {
            api.mark(mark.sessionId, MarkRequest(mark.athleteId, mark.status, mark.lateMinutes))
        } catch (e: CancellationException) { throw e
        } catch (_: SerializationException) {
            // The server took the mark but its reply could not be read, so the mark is dropped and
            // an empty MarkResponse stands in.
            forget(mark); return MarkOutcome.Sent(MarkResponse())
        } catch (e: ContentConvertException) {
            forget(mark); return MarkOutcome.Sent(MarkResponse())
        } catch (e: Throwable) {
            lastWasOffline = e.isOffline(); _offline.value = lastWasOffline
            // Обрыв связи или временная ошибка сервера — отметка остаётся в очереди.
            if (lastWasOffline || e.temporary()) return MarkOutcome.Queued
            forget(mark)
            val why = e.userMessage()
            lose("${who(mark)}отметка не сохранилась. $why")
            return MarkOutcome.Refused(why)
        }
        forget(mark)
        _offline.value = false
        return MarkOutcome.Sent(response)
    }

    /** Ошибки сервера, после которых отправку стоит повторить позже. */
    private fun Throwable.temporary(): Boolean {
        val code = (this as? ResponseException)?.response?.status?.value ?: return false
        // Besides 5xx, 401, 408 and 429 also keep the mark queued. Any other error status drops it
        // with a message.
        return code >= 500 || code == 401 || code == 408 || code == 429
    }

    /** Отметка пролежала в очереди дольше liveFor. Непрочитанная дата
     *  устаревшей не считается. */
    private fun expired(mark: PendingMark): Boolean {
        val sent = runCatching { Instant.parse(mark.at) }.getOrNull() ?: return false
        // For example, a mark 25 hours old is 90_000_000 ms away from now, which is more than
        // 86_400_000, so it is expired.
        return Clock.System.now().toEpochMilliseconds() - sent.toEpochMilliseconds() > liveFor
    }

    private fun who(mark: PendingMark) =
        mark.name.takeIf(String::isNotBlank)?.let { "$it: " } ?: ""

    private suspend fun replace(mark: PendingMark) {
        // Only one mark is kept per key, and the newest goes to the tail.
        listLock.withLock { write(_pending.value.filterNot { it.key == mark.key } + mark) }
    }

    private suspend fun forget(mark: PendingMark) {
        // Removal matches the sent mark by equality, not by key, so it only removes a mark equal
        // to the one sent.
        listLock.withLock { write(_pending.value.filterNot { it == mark }) }
    }

    private suspend fun lose(word: String) = listLock.withLock { loseUnlocked(word) }

    /** То же, что lose, для вызова под уже взятым listLock. */
    private suspend fun loseUnlocked(word: String) {
        // Список и диск меняются вместе: отмена между ними не должна их разводить.
        withContext(NonCancellable) {
            // With ten messages already kept, adding one drops the oldest.
            val gone = (_lost.value + word).takeLast(10)
            _lost.value = gone
            session.setLostMarks(json.encodeToString(ListSerializer(String.serializer()), gone))
        }
    }

    /** Очистить сообщения о потерянных отметках. */
    suspend fun forgetLost(): Unit = listLock.withLock {
        withContext(NonCancellable) {
            _lost.value = emptyList()
            session.setLostMarks(null)
        }
    }

    /** Выход из аккаунта: очередь и сообщения стираются под listLock. */
    suspend fun forgetAll(): Unit = listLock.withLock {
        // Cleared so the next load reads storage again.
        loadedFor = null
        _lost.value = emptyList()
        withContext(NonCancellable) { session.setLostMarks(null) }
        write(emptyList())
    }

    private suspend fun write(queue: List<PendingMark>) {
        // Сначала список в памяти, потом диск; запись на диск не прерывается отменой.
        _pending.value = queue
        withContext(NonCancellable) {
            // Without a signed-in user, the queue is not saved under any owner.
            val owner = session.userId()?.let { "$it@${session.server()}" }
            if (queue.isEmpty() || owner == null) session.setPendingMarks(null, null)
            else session.setPendingMarks(json.encodeToString(ListSerializer(PendingMark.serializer()), queue), owner)
        }
    }
}
