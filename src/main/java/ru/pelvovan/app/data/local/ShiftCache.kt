package ru.pelvovan.app.data.local

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlin.time.Clock
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Instant
import ru.pelvovan.app.core.design.shiftDays
import ru.pelvovan.app.core.design.today
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.Session
import ru.pelvovan.app.data.remote.SessionDetails
import ru.pelvovan.app.data.remote.SessionStore

/**
 * Кэш "последней загруженной смены" для оффлайна.
 *
 * Два слоя, объединённые в один снимок ([ShiftSnapshot]):
 * - [shift] - список смен, загруженный [refresh],
 * - [roster] - детали смены ([SessionDetails]), ключ - id сессии, не больше [keep] штук.
 *
 * Хранение - через [SessionStore]. JSON-блоб читается лениво и один раз на пользователя,
 * дальше снимок берётся из памяти.
 *
 * Ключ снимка привязан к userId, так что смена пользователя отбрасывает прежний кэш - снимок
 * прошлой смены не протечёт к новой.
 */
class ShiftCache(
    private val api: ApiService,
    private val session: SessionStore,
    private val json: Json,
) {
    /**
     * Read and written only under the lock. cachedFor stays set even when decoding fails, so a bad
     * blob is not re-read on every call.
     */
    private var cached: ShiftSnapshot? = null
    private var cachedFor: String? = null

    /** Глубина LRU по детализациям смены (чтобы строка не росла без ограничений). */
    private val keep = 12

    /** Пред-кэшируем составы, сохранённые не позже, чем столько назад; более свежие кэши не трогаем. */
    private val freshFor = 30.minutes

    private val lock = Mutex()

    /** Serializes read-modify-write in putShift and putRoster; taken before [lock], never inside it. */
    private val update = Mutex()

    suspend fun snapshot(): ShiftSnapshot? {
        val userId = session.userId() ?: return null
        return lock.withLock {
            if (cachedFor != userId) {
                val (raw, rawUser) = session.shiftCache()
                // A stored blob that belongs to another user is ignored. A blob that fails to
                // decode yields null instead of throwing.
                cached = raw?.takeIf { rawUser == userId }?.let {
                    try { json.decodeFromString(ShiftSnapshot.serializer(), it) } catch (_: SerializationException) { null }
                }
                cachedFor = userId
            }
            cached
        }
    }

    suspend fun roster(sessionId: String): RosterSnapshot? = snapshot()?.rosters?.get(sessionId)
    /**
     * An empty session list counts as no shift.
     */
    suspend fun shift(): ShiftSnapshot? = snapshot()?.takeIf { it.sessions.isNotEmpty() }

    /** Сохранить список смен, обрезав прогретые составы по отсутствующим более смене. */
    suspend fun putShift(sessions: List<Session>) {
        update.withLock {
            val s = snapshot()
            val live = sessions.map { it.id }.toSet()
            // Drops rosters of sessions that are no longer in the list, and resets savedAt to now.
            write((s?.rosters ?: emptyMap()).filterKeys { it in live }
                .let { ShiftSnapshot(now(), sessions, it) })
        }
    }

    /** Сохранить состав; ограничить глубину LRU. Список смен не затрагивается. */
    suspend fun putRoster(details: SessionDetails) {
        update.withLock {
            val s = snapshot()
            val rosters = (s?.rosters ?: emptyMap()).toMutableMap()
            rosters[details.session.id] = RosterSnapshot(now(), details)
            // Adding a roster keeps the list's savedAt. With no snapshot yet, the list is just this
            // one session.
            val savedAt = s?.savedAt ?: now()
            val sessions = s?.sessions ?: listOf(details.session)
            // Keeps the keep (12) entries with the greatest savedAt. With 13 entries, the oldest is
            // dropped.
            val trimmed = if (rosters.size <= keep) rosters
            else rosters.entries.sortedByDescending { it.value.savedAt }.take(keep).associate { it.key to it.value }
            write(ShiftSnapshot(savedAt, sessions, trimmed))
        }
    }

    /**
     * Прогреть кэш: для первых [keep] смен из [sessions], начиная с сегодняшней, загрузить
     * детали, если сохранённого состава нет или он старше [freshFor].
     * true, если каждый запрос успешен (вся смена прогрета); false, если хоть один выкинул.
     */
    suspend fun warm(sessions: List<Session>): Boolean {
        session.userId() ?: return false
        val rosters = snapshot()?.rosters ?: emptyMap()
        val cutoff = Clock.System.now() - freshFor
        val today = today()
        var ok = true
        // Dates compare as strings. At most keep sessions from today on are fetched.
        for (sn in sessions.filter { it.date >= today }.take(keep)) {
            val cached = rosters[sn.id]
            val fresh = cached != null &&
                runCatching { Instant.parse(cached.savedAt) > cutoff }.getOrDefault(false)
            if (!fresh) {
                // One failed fetch only sets ok to false. The remaining sessions are still
                // fetched.
                val result = runCatching { api.session(sn.id) }
                result.onSuccess { putRoster(it) }
                if (result.isFailure) ok = false
            }
        }
        return ok
    }

    /**
     * Загрузить список смен с [from] по [to], сохранить его и прогреть детали смен.
     * Возвращает false, если пользователя нет или список не загрузился; иначе результат [warm].
     */
    suspend fun refresh(from: String = today(), to: String = shiftDays(today(), 1)): Boolean {
        session.userId() ?: return false
        // On any failure, the cache is left untouched.
        val list = try { api.sessions(from, to).items } catch (_: Throwable) { return false }
        putShift(list)
        return warm(list)
    }

    private suspend fun write(next: ShiftSnapshot) {
        // With no user, the write is dropped.
        val userId = session.userId() ?: return
        lock.withLock {
            session.setShiftCache(json.encodeToString(ShiftSnapshot.serializer(), next), userId)
            cached = next
            cachedFor = userId
        }
    }

    /**
     * ISO-8601 text, parsed back by Instant.parse in warm.
     */
    private fun now(): String = Clock.System.now().toString()
}
