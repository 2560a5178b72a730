package ru.pelvovan.app.data.remote

import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.statement.bodyAsText
import java.io.IOException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** `details.reason` для окна перезаписи (месяц уже оплачен). */
const val ReasonMonthAlreadyPaid = "month_already_paid"

/** `details.reason` бэка 409 при assign: плательщик не из семьи. */
const val ReasonPayerNotFamily = "payer_not_family"

/** `details.reason` бэка 409 при assign: урок уже отмечен вручную. */
const val ReasonAlreadyByHand = "already_by_hand"

/** Разбор тела ошибки; незнакомые поля игнорируются. */
private val errorJson = Json { ignoreUnknownKeys = true }

/**
 * Превратить исключение из Ktor в короткое русское сообщение для тоста.
 *
 * Сервер возвращает ошибки как JSON `{ "error": { "message": ... } }`.
 * Мы достаём именно это поле, если оно не пустое; иначе — общая формулировка по коду ответа.
 * При сетевой/неизвестной ошибке отдаём аккуратную общую формулировку.
 *
 * 401 без [show401] тело не читает и даёт пустую строку.
 */
suspend fun Throwable.userMessage(show401: Boolean = false): String {
    // Timeout is matched before IOException so it keeps its own text, since the first matching
    // branch wins.
    if (this !is ResponseException) return when (this) {
        is HttpRequestTimeoutException -> "Бассейн не отвечает. Попробуйте ещё раз."
        is IOException -> "Нет связи с бассейном. Проверьте интернет."
        else -> message ?: "Что-то пошло не так"
    }
    // A 401 is read only when show401 is set; otherwise the body is skipped and the result is an
    // empty string.
    if (response.status.value != 401 || show401) {
        // A failed body read, bad JSON or a blank message all fall through to the status-code text
        // below.
        runCatching {
            val text = response.bodyAsText()
            errorJson.decodeFromString(ApiErrorBody.serializer(), text).error?.message
        }.getOrNull()?.takeIf { it.isNotBlank() }?.let { return it }
    }
    return when (response.status.value) {
        401 -> if (show401) "Сервер ответил ошибкой (401)" else ""
        403 -> "Недостаточно прав"
        404 -> "Не найдено"
        else -> "Сервер ответил ошибкой (${response.status.value})"
    }
}

/**
 * Сеть/сервер недоступны (offline): таймаут или ошибка ввода-вывода, в том числе в причине.
 * Настоящий ответ сервера ([ResponseException]) — не offline.
 */
fun Throwable.isOffline(): Boolean = when (this) {
    is ResponseException -> false // сервер ответил — это не проблема связи
    is HttpRequestTimeoutException -> true
    is IOException -> true
    else -> cause?.isOffline() ?: false
}

/**
 * Бэк 409 с `details.reason = "month_already_paid"` (`details` = стр. OverlapDetails):
 * по нему спрашиваем «перезаписать?». null = это не наш 409.
 */
suspend fun Throwable.overlapAsk(): OverlapAsk? {
    val e = this as? ResponseException ?: return null
    val response = e.response ?: return null
    if (response.status.value != 409) return null
    // Unreadable bodies or bodies that do not parse give null, so the caller falls back to the
    // plain error message.
    val apiErr = runCatching {
        errorJson.decodeFromString(ApiErrorBody.serializer(), response.bodyAsText()).error
    }.getOrNull() ?: return null
    // Details that are missing or not a JSON object mean this is not the overwrite conflict.
    val detailsObj = apiErr.details as? JsonObject ?: return null
    val details = runCatching {
        errorJson.decodeFromJsonElement(OverlapDetails.serializer(), detailsObj)
    }.getOrNull() ?: return null
    if (details.reason != ReasonMonthAlreadyPaid) return null
    // The message is trimmed, and it may be empty if the server sent none.
    return OverlapAsk(apiErr.message.trim(), details)
}

/** `details.reason` бэка 409: на выбранные часы не хватает дорожек. */
const val ReasonLanesShort = "lanes_short"

/**
 * Бэк 409 `lanes_short` (`details` = стр. LanesShortDetails), если хотя бы у одного часа
 * есть варианты. null = это не наш 409 lanes_short
 * (тогда фолбэк на обычное сообщение об ошибке через [userMessage]).
 */
suspend fun Throwable.lanesShortAsk(): LanesShortDetails? {
    val e = this as? ResponseException ?: return null
    val response = e.response ?: return null
    if (response.status.value != 409) return null
    val apiErr = runCatching {
        errorJson.decodeFromString(ApiErrorBody.serializer(), response.bodyAsText()).error
    }.getOrNull() ?: return null
    val detailsObj = apiErr.details as? JsonObject ?: return null
    val details = runCatching {
        errorJson.decodeFromJsonElement(LanesShortDetails.serializer(), detailsObj)
    }.getOrNull() ?: return null
    // A lanes_short conflict where every hour has empty options also gives null, so there is
    // nothing to offer and userMessage is shown instead.
    if (details.reason != ReasonLanesShort || details.short.none { it.options.isNotEmpty() }) return null
    return details
}

/**
 * 409 conflict на `match` с [SecondParentMatch.reason] `second_parent`/`same_person`
 * → показать диалог подтверждения. Спросить можно только для `second_parent`;
 * сообщение берётся из `error.message`.
 */
suspend fun Throwable.secondParentAsk(): SecondParentMatch? {
    val e = this as? ResponseException ?: return null
    val response = e.response ?: return null
    if (response.status.value != 409) return null
    val apiErr = runCatching {
        errorJson.decodeFromString(ApiErrorBody.serializer(), response.bodyAsText()).error
    }.getOrNull() ?: return null
    val detailsObj = apiErr.details as? JsonObject ?: return null
    val match = runCatching {
        errorJson.decodeFromJsonElement(SecondParentMatch.serializer(), detailsObj)
    }.getOrNull() ?: return null
    // Any other 409 reason on match gives null.
    if (match.reason !in setOf("second_parent", "same_person")) return null
    val message = apiErr.message.trim()
    // canAsk is forced to false for same_person even if the server set it. The server's message
    // replaces whatever the details held.
    return match.copy(
        canAsk = match.canAsk && match.reason == "second_parent",
        text = message,
    )
}

/** reason → canonical `confirm` для повтора POST. */
private val ASSIGN_CONFIRMS = mapOf(
    "payer_not_family" to "confirm_payer",
    "already_by_hand" to "confirm_by_hand",
)

/** Строка из примитива или из полей `name`/`full_name`/`text` объекта; иначе пусто. */
private fun JsonElement?.plainText(): String = when (this) {
    is JsonPrimitive -> if (isString) content.trim() else ""
    is JsonObject -> listOf("name", "full_name", "text").firstNotNullOfOrNull { key ->
        (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content?.trim()
    } ?: ""
    else -> ""
}

/**
 * Бэк 409 с `details.reason` ∈ [ASSIGN_CONFIRMS]. По нему подтверждаем
 * assign вторым шагом. null = не наш 409 или чужой reason;
 * `confirm` из details, если задан, должен быть каноничным для reason.
 */
suspend fun Throwable.assignAsk(): AssignAsk? {
    val e = this as? ResponseException ?: return null
    val response = e.response ?: return null
    if (response.status.value != 409) return null
    val apiErr = runCatching {
        errorJson.decodeFromString(ApiErrorBody.serializer(), response.bodyAsText()).error
    }.getOrNull() ?: return null
    val details = apiErr.details as? JsonObject ?: return null
    // A non-string or missing reason becomes "", which is not in the map, so it gives null.
    val reason = details["reason"].plainText()
    val canonicalConfirm = ASSIGN_CONFIRMS[reason] ?: return null
    // confirm из details (редкий случай): должен совпадать с каноном reason'а.
    val confirm = details["confirm"].plainText()
    // A missing confirm is accepted. A different one rejects the whole conflict instead of being
    // trusted.
    if (confirm.isNotEmpty() && confirm != canonicalConfirm) return null
    // The retry always uses the canonical confirm. Payer and gender are "" when the details lack
    // them.
    return AssignAsk(
        reason,
        canonicalConfirm,
        apiErr.message.trim(),
        details["payer"].plainText(),
        details["gender"].plainText(),
    )
}
