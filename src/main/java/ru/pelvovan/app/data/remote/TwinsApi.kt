package ru.pelvovan.app.data.remote

import io.ktor.client.call.body
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpStatusCode
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

const val TWIN_DIFFERENT = "different"

/** Возможный дубль — уже существующий второй ребёнок. */
@Serializable
data class TwinCandidate(
    @SerialName("athlete_id") val athleteId: String,
    val fio: String,
    @SerialName("birth_year") val birthYear: Int,
    val phone: String? = null,
    @SerialName("guardian_names") val guardianNames: List<String> = emptyList(),
    val reason: String = "",
    val name: String = "",
    @SerialName("account_no") val accountNo: Int? = null,
    @SerialName("birth_date") val birthDate: String? = null,
    val groups: String? = null,
    val waiting: Boolean = false,
    @SerialName("same_family") val sameFamily: Boolean = false,
    @SerialName("parent_name") val parentName: String? = null,
    @SerialName("parent_phone") val parentPhone: String? = null,
    @SerialName("owner_id") val ownerId: String? = null,
    val strength: String = "weak",
) {
    /** Only the exact value "strong" counts, as for [TwinPair.strong]. */
    val strong get() = strength == "strong"
}

@Serializable
data class TwinPairsResponse(val items: List<TwinPair>)

/**
 * Указать, что заявка [requestId] относится к уже существующему ребёнку [athleteId].
 * POST `/requests/{requestId}/same-child`.
 */
suspend fun ApiService.sameChild(requestId: String, athleteId: String): SameChildResult =
    client.post("requests/$requestId/same-child") {
        /**
         * The request id travels only in the path; the body carries just the athlete id.
         */
        setBody(SameChildRequest(athleteId))
    }.body<SameChildResult>()

/**
 * Поиск возможных дублей вживую. [lastName]/[firstName]/[middleName] — как введены;
 * middle_name не шлётся, если пуст/null. GET `/staff/clients/twin-check` (параметры, не JSON body).
 */
suspend fun ApiService.twinCheck(
    lastName: String,
    firstName: String,
    birthYear: Int,
    phone: String,
    middleName: String? = null,
): List<TwinCandidate> =
    client.get("staff/clients/twin-check") {
        parameter("last_name", lastName)
        parameter("first_name", firstName)
        // A null or blank middle name drops the parameter entirely instead of sending an empty
        // value.
        middleName?.takeIf { it.isNotBlank() }?.let { parameter("middle_name", it) }
        parameter("birth_year", birthYear)
        parameter("phone", phone)
    }.body<TwinCheckResponse>().twins

/**
 * Список пар «разные люди». GET `/staff/clients/twins`.
 */
suspend fun ApiService.twinPairs(): List<TwinPair> =
    client.get("staff/clients/twins").body<TwinPairsResponse>().items

/**
 * Пометить пару «разные люди». POST `/staff/clients/twins/different`.
 */
suspend fun ApiService.twinsDifferent(athleteA: String, athleteB: String): HttpResponse =
    client.post("staff/clients/twins/different") {
        // The ids are sent in the order given; nothing here sorts the pair.
        setBody(TwinPairRequest(athleteA, athleteB))
    }

/**
 * Текст конфликта из ошибки, либо null (другая ошибка). Учитывается только ответ 409,
 * сообщение которого начинается с «Возможный дубль» или «Возможно, этот ребёнок уже есть».
 */
suspend fun Throwable.twinConflict(): String? {
    // Errors without an HTTP response, such as connection failures, never count as conflicts.
    val exc = this as? ResponseException ?: return null
    // Only a 409 counts. Any other status gives null even if its text matches, so callers treat it
    // as an ordinary error.
    if (exc.response.status.value != HttpStatusCode.Conflict.value) return null
    val message = userMessage()
    // Matching is by prefix of the server's text, so a change in that wording makes a duplicate
    // conflict come back as null.
    return message.takeIf {
        it.startsWith("Возможный дубль") ||
            it.startsWith("Возможно, этот ребёнок уже есть")
    }
}
