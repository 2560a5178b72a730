/*
 * Fetches a group's start plan after a short pause and reports each step through an update
 * callback that maps the caller's StartChoice to a new one. Each load and cancel raises asked, so
 * only the newest request's result is applied.
 */
package ru.pelvovan.app.ui.common

import io.ktor.client.plugins.ResponseException
import io.ktor.http.HttpStatusCode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.firstMonthUnsupported
import ru.pelvovan.app.data.remote.startPlan
import ru.pelvovan.app.data.remote.userMessage

/**
 * Загрузка плана старта для [StartChoice]. Каждый вызов [load] отменяет
 * предыдущую корутину, а устаревшие ответы отбрасываются по счётчику [asked].
 */
internal class StartPlanLoader(
    private val scope: CoroutineScope,
    private val api: ApiService,
) {
    private var asked = 0
    private var job: Job? = null

    fun load(groupId: String?, date: String, birthYear: Int?, update: ((StartChoice) -> StartChoice) -> Unit, pause: Long = 150) {
        job?.cancel()
        // If load or cancel runs again before the reply arrives, asked moves past n and this
        // result is dropped.
        val n = ++asked
        if (groupId == null) { update { it.copy(answer = null, loading = false, error = null) }; return }
        update { it.copy(loading = true, error = null) }
        job = scope.launch {
            delay(pause)
            runCatching { api.startPlan(groupId, date.ifBlank { null }, birthYear) }
                .onSuccess {
                    if (n != asked) return@onSuccess
                    val earliest = it.range.min
                    if (date.isBlank() && earliest.isNotBlank()) {
                        update { s -> s.copy(date = earliest, answer = it) }
                        // Loading stays true here, and this call with the earliest date clears it
                        // when that plan arrives.
                        load(groupId, earliest, birthYear, update, pause = 0)
                    } else {
                        update { s -> s.copy(answer = it, loading = false) }
                    }
                }
                .onFailure {
                    if (n != asked) return@onFailure
                    // План не поддерживается сервером — это не ошибка, а отдельное состояние.
                    if (it.firstMonthUnsupported()) { update { s -> s.copy(loading = false, unsupported = true) }; return@onFailure }
                    // При ответе 400 без полученного плана дата сбрасывается.
                    val message = it.userMessage().ifBlank { "Календарь не загрузился — попробуйте ещё раз" }
                    val badRequest = (it as? ResponseException)?.response?.status?.value == HttpStatusCode.BadRequest.value
                    // For example, a 400 on the first request leaves answer null, so the picked
                    // date is cleared, while after an earlier plan the date is kept.
                    update { s -> s.copy(loading = false, date = if (badRequest && s.answer == null) "" else s.date, error = message) }
                }
        }
    }

    /**
     * A cancel during the request can reach onFailure through runCatching, and raising asked makes
     * that handler return without writing an error.
     */
    fun cancel() { job?.cancel(); asked++ }
}
