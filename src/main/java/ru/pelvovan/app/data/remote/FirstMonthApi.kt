package ru.pelvovan.app.data.remote

import io.ktor.client.call.body
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/** Общий разборщик: неизвестные ключи игнорируются, null-поля не пишутся явно. */
private val firstMonthJson = Json { ignoreUnknownKeys = true; explicitNulls = false }

/** «Первый месяц»-факты заявки (GET). Пустые параметры не отправляются. */
suspend fun ApiService.requestFirstMonth(
    id: String,
    familyUserId: String? = null,
    start: String? = null,
    groupId: String? = null,
): FirstMonthFacts = client.get("requests/$id/first-month") {
    // Blank strings are skipped just like null.
    if (!familyUserId.isNullOrBlank()) parameter("family_user_id", familyUserId)
    if (!start.isNullOrBlank()) parameter("start", start)
    if (!groupId.isNullOrBlank()) parameter("group_id", groupId)
}.body()

/**
 * Старт-план (GET). `groupId` отправляется всегда; `start` — только непустой,
 * `birthYear` — только если задан.
 */
suspend fun ApiService.startPlan(
    groupId: String, start: String? = null, birthYear: Int? = null,
): StartPlanAnswer = client.get("requests/start-plan") {
    parameter("group_id", groupId)
    if (!start.isNullOrBlank()) parameter("start", start)
    // Only null is skipped, so zero is still sent.
    if (birthYear != null) parameter("birth_year", birthYear)
}.body()

/** Календарь первого месяца ученика (GET, staff). */
suspend fun ApiService.athleteFirstMonth(athleteId: String): FirstMonthFacts =
    client.get("staff/athletes/$athleteId/first-month").body()

/** Решение по первому месяцу ученика (POST, staff). */
suspend fun ApiService.issueFirstMonth(
    athleteId: String,
    choice: FirstMonthChoice?,
): FirstMonthOutcome = client.post("staff/athletes/$athleteId/first-month") {
    setBody(choice)
}.body()

/**
 * Одобрение заявки. Тело ответа разбирается дважды: как [CoachApproveResult]
 * (при сбое разбора — значение по умолчанию) и как `firstMonth` из
 * [FirstMonthEnvelope] (при сбое разбора — null).
 */
suspend fun ApiService.approveSignup(
    id: String,
    body: SignupDecision?,
): SignupApproved {
    // The body is read once as text so the same string can be decoded twice below.
    val raw = client.post("requests/$id/approve") {
        setBody(body)
    }.bodyAsText()
    // A decode failure here falls back to the default result, independent of the firstMonth
    // decode, so one bad shape never discards the other.
    val coach = runCatching { firstMonthJson.decodeFromString<CoachApproveResult>(raw) }
        .getOrDefault(CoachApproveResult())
    // Null when `firstMonth` is absent or the body doesn't decode as the envelope.
    val firstMonth = runCatching {
        firstMonthJson.decodeFromString<FirstMonthEnvelope>(raw).firstMonth
    }.getOrNull()
    return SignupApproved(coach, firstMonth)
}

/**
 * true, если ошибка — ответ 404, сообщение которого начинается с `"Cannot "`
 * либо равно «Не найдено».
 */
suspend fun Throwable.firstMonthUnsupported(): Boolean {
    // Only a 404 HTTP response can qualify; other statuses and non-HTTP errors always return
    // false.
    if (this !is ResponseException || response.status.value != 404) return false
    val msg = userMessage()
    // The prefix includes the trailing space, while the other message must match exactly.
    return msg.startsWith("Cannot ") || msg == "Не найдено"
}
