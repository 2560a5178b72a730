package ru.pelvovan.app.data.remote

import io.ktor.client.call.body
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

// API сауны

/**
 * Разбор тела ошибки сервера `{ error: { message, details } }`: текст лежит в `error.message`,
 * машиночитаемые поля — в `error.details`. Незнакомые ключи пропускаются.
 */
private val saunaErrorJson = Json { ignoreUnknownKeys = true }

/**
 * The `from` and `to` values are sent exactly as given, with no format check here.
 */
suspend fun ApiService.saunaCalendar(from: String, to: String): SaunaCalendar = client
    .get("sauna/calendar") { parameter("from", from); parameter("to", to) }.body()

/** Список заявок сауны. */
suspend fun ApiService.saunaRequests(): SaunaRequestList = client.get("sauna/requests").body()

/** Все заявки (параметр all=1). */
suspend fun ApiService.saunaRequestsAll(): SaunaRequestList = client
    .get("sauna/requests") { parameter("all", "1") }.body()

/** Счётчики заявок сауны. */
suspend fun ApiService.saunaRequestsCount(): SaunaRequestsCount =
    client.get("sauna/requests/count").body()

/** Создать заявку на сауну. */
suspend fun ApiService.saunaBook(request: SaunaBookRequest): SaunaBookResponse =
    client.post("sauna/requests") { setBody(request) }.body()

/** Решение по заявке. */
suspend fun ApiService.saunaDecide(id: String, request: SaunaDecisionRequest): SaunaDecisionResponse =
    client.post("sauna/requests/$id/decision") {
        setBody(request)
    }.body()

/** Отмена серии целиком. */
suspend fun ApiService.saunaCancelSeries(seriesId: String): SaunaSeriesCancelResponse =
    client.post("sauna/series/$seriesId/cancel").body()

/** Очистка заявок. */
suspend fun ApiService.saunaPurge(): SaunaPurgeResponse = client.post("sauna/requests/purge").body()

/**
 * Если ошибка — ответ HTTP 409, в теле которого `details.reason` равен `sauna_busy`,
 * возвращает [SaunaBusyAsk] с текстом ошибки и деталями; иначе null.
 */
suspend fun Throwable.saunaBusyAsk(): SaunaBusyAsk? {
    // Only ResponseException carries an HTTP response; network and other failures give null.
    val response = (this as? ResponseException)?.response ?: return null
    if (response.status.value != 409) return null
    // Any body that is not JSON or has no `error` means "not a busy conflict", so this returns
    // null instead of throwing.
    val envelope = runCatching {
        saunaErrorJson.decodeFromString(ApiErrorBody.serializer(), response.bodyAsText()).error
    }.getOrNull() ?: return null
    // A missing, null, array or primitive `details` gives null.
    val details = envelope.details as? JsonObject ?: return null
    val parsed = runCatching { saunaErrorJson.decodeFromJsonElement(SaunaBusyDetails.serializer(), details) }
        .getOrNull() ?: return null
    // A 409 with any other reason is a different conflict and is not turned into an ask.
    if (parsed.reason != "sauna_busy") return null
    return SaunaBusyAsk(envelope.message.trim(), parsed)
}
