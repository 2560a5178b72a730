package ru.pelvovan.app.data.remote

import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Опекунство: список, приглашения, приём ссылки и запросы второму родителю.

@Serializable
data class GuardianEntry(
    val id: String,
    @SerialName("athlete_id") val athleteId: String,
    @SerialName("athlete_name") val athleteName: String,
    @SerialName("user_id") val userId: String,
    val status: String,
    val relation: String? = null,
    @SerialName("is_legal") val isLegal: Boolean,
    @SerialName("legal_from") val legalFrom: String? = null,
)

/**
 * Permission flags default to score viewing and reminders on, drill offers and medical access off,
 * and a non-legal guardian; name, phone and relation default to null.
 */
@Serializable
data class GuardianInviteRequest(
    val name: String? = null,
    val phone: String? = null,
    val relation: String? = null,
    @SerialName("is_legal") val isLegal: Boolean = false,
    @SerialName("can_view_score") val canViewScore: Boolean = true,
    @SerialName("can_receive_reminders") val canReceiveReminders: Boolean = true,
    @SerialName("can_offer_drills") val canOfferDrills: Boolean = false,
    @SerialName("can_view_medical") val canViewMedical: Boolean = false,
)

/**
 * The server's invite_id key is read into id; token and url are required, the other fields may be
 * absent.
 */
@Serializable
data class GuardianInviteCreated(
    val token: String,
    @SerialName("invite_id") val id: String,
    val url: String,
    val text: String? = null,
    @SerialName("expires_at") val expiresAt: String? = null,
    val phone: String? = null,
)

/**
 * When role_set is missing from the reply, roleSet falls back to an empty list.
 */
@Serializable
data class GuardianAccepted(
    @SerialName("athlete_id") val athleteId: String,
    @SerialName("athlete_name") val athleteName: String,
    @SerialName("role_set") val roleSet: List<String> = emptyList(),
)

// Коды причин отказа на приёме ссылки.
const val ReasonSamePerson = "same_person"
const val ReasonSecondParent = "second_parent"

// ── вызовы ───────────────────────────────────────────────────────────────────

suspend fun ApiService.guardians(): GuardiansResponse =
    client.get("me/guardians").body()

/**
 * Creates an invite for one athlete and decodes the reply into the token, id and URL to share.
 */
suspend fun ApiService.inviteGuardian(athleteId: String, body: GuardianInviteRequest?): GuardianInviteCreated =
    client.post("me/athletes/$athleteId/guardian-invites") {
        setBody(body)
    }.body()

/**
 * Returns the raw response without decoding a body, so the caller judges success from it.
 */
suspend fun ApiService.cancelGuardianInvite(inviteId: String): HttpResponse =
    client.delete("me/guardian-invites/$inviteId")

// Снять опекуна.
suspend fun ApiService.removeGuardian(athleteId: String, userId: String): HttpResponse =
    client.delete("me/athletes/$athleteId/guardians/$userId")

// Приём ссылки-приглашения по токену.
suspend fun ApiService.acceptGuardianInvite(token: String): GuardianAccepted =
    client.post("me/guardian-invites/accept") {
        // The bare token is wrapped in a request object before it is sent.
        setBody(GuardianAcceptRequest(token))
    }.body()

// Проверка перед запросом второму родителю.
suspend fun ApiService.checkSecondParent(body: GuardianAskBody?): SecondParentCheck =
    client.post("me/second-parent/check") {
        setBody(body)
    }.body()

// Запрос доступа к другому родителю.
suspend fun ApiService.askGuardianAccess(body: GuardianAskBody?): GuardianAskResult =
    client.post("me/guardian-requests") { setBody(body) }.body()

/**
 * This call and the three below act on a single guardian request by id, each under
 * me/guardian-requests/{id}.
 */
suspend fun ApiService.cancelGuardianAsk(id: String): HttpResponse =
    client.delete("me/guardian-requests/$id")

suspend fun ApiService.renewGuardianAsk(id: String): GuardianAskResult =
    client.post("me/guardian-requests/$id/renew").body()

suspend fun ApiService.approveGuardianRequest(id: String): GuardianApproved =
    client.post("me/guardian-requests/$id/approve").body()

suspend fun ApiService.declineGuardianRequest(id: String): HttpResponse =
    client.post("me/guardian-requests/$id/decline")

// Токен из ссылки приглашения: после последнего «#», иначе из параметра token=;
// обрезается на первом недопустимом символе.
fun guardianInviteToken(raw: String): String? {
    // Whitespace is trimmed first; an empty or blank input ends as an empty string and is rejected
    // at the end.
    var text = raw.trim()
    when {
        // '#' is checked before token=, so a link with both takes the text after the last '#'; for
        // example "...?token=aaa#bbb" yields "bbb".
        text.contains('#') -> text = text.substringAfterLast('#')
        // Only the token value is kept, so "?token=abc&x=1" yields "abc".
        text.contains("token=") -> text = text.substringAfter("token=").substringBefore('&')
    }
    // Cuts at the first character outside letters, digits, '_' and '-', so "abc/def" becomes
    // "abc".
    text = text.takeWhile { it in 'A'..'Z' || it in 'a'..'z' || it in '0'..'9' || it == '_' || it == '-' }
    // The result is returned only when it is 20 to 100 characters long; a 19-character token gives
    // null.
    return text.takeIf { TOKEN.matches(it) }
}

private val TOKEN = Regex("^[A-Za-z0-9_-]{20,100}$")
