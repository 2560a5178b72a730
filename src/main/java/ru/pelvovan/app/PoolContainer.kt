package ru.pelvovan.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import ru.pelvovan.app.data.local.MarkQueue
import ru.pelvovan.app.data.local.ShiftCache
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.ServerChoice
import ru.pelvovan.app.data.remote.SessionStore
import ru.pelvovan.app.data.remote.UpdateChecker

/**
 * Контейнер app-слоя: хранилище сессии, API-клиент, очередь отметок, кэш смен и модели.
 */
class PoolContainer(storePath: String) {
    // ignoreUnknownKeys — новые поля в ответах API не ломают декод; explicitNulls = false —
    // отсутствующие поля читаются как null, а null-значения не пишутся.
    val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
    }

    /** Хранилище сессии по пути storePath: выбор сервера и владелец. */
    val session: SessionStore = SessionStore(storePath)

    /** Актуальный базовый адрес API. Меняется по serverFlow, читается HTTP-клиентом. */
    @Volatile
    private var apiBase: String = ServerChoice.DEFAULT.baseUrl

    /**
     * SupervisorJob keeps the launched coroutines independent, so a failing collector does not
     * cancel the drain loop or the other collector.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** API-клиент. Ленивый: создаётся при первом обращении. */
    val api: ApiService by lazy { ApiService(buildHttpClient(session, json) { apiBase }) }

    /** Очередь отметок; фоновая отправка запускается в init. */
    val marks: MarkQueue by lazy { MarkQueue(api, session, json, scope) }

    /** Кэш смен. */
    val shifts: ShiftCache by lazy { ShiftCache(api, session, json) }

    /** Проверка обновлений клиента. Ленивая: создаётся при первом обращении. */
    val updates: UpdateChecker by lazy { UpdateChecker(api) }

    /** Модели сессии. */
    val models: SessionModels = SessionModels()

    init {
        // Следим за выбором сервера и меняем адрес клиента на лету.
        scope.launch { session.serverFlow.collect { apiBase = it.baseUrl } }
        // Владелец появился — загружаем очередь отметок.
        scope.launch {
            // A null owner.first means no owner, so nothing is loaded; the first non-null owner is
            // also the first touch of marks, which creates the lazy queue and api client.
            session.ownerFlow.collect { owner ->
                if (owner.first != null) marks.load()
            }
        }
        // Фоновая отправка очереди раз в полминуты; ошибки отправки игнорируются
        // до следующей попытки.
        scope.launch {
            while (true) {
                // The first drain runs 30 seconds after construction, not at startup.
                delay(30_000)
                // Cancellation still ends the loop at the next delay, which sits outside the try.
                try {
                    marks.drain()
                } catch (e: Throwable) {
                }
            }
        }
    }
}
