/*
 * Exposes the app's server API as suspend functions over one Ktor HttpClient, each turning a call
 * into a single request on a relative path and, for most, decoding the reply into a typed response
 * class. Most methods go through the client's get, post, patch, put, delete or request helpers.
 * Six of them (remind, staff, addStaff, editStaff, removeStaff, addUserRole) fill an
 * HttpRequestBuilder by hand, set its body and bodyType, run it through HttpStatement and decode
 * with call.bodyNullable. Those steps touch Ktor members marked InternalAPI, hence the file-level
 * opt-in. The class keeps no state of its own besides the client it is given.
 */
@file:OptIn(InternalAPI::class)

package ru.pelvovan.app.data.remote

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.delete
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.content.NullBody
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.TypeInfo
import io.ktor.utils.io.InternalAPI
import kotlin.reflect.typeOf
import ru.pelvovan.app.PickedFile

/** Socket timeout for uploads, in milliseconds. */
internal const val UPLOAD_SOCKET_TIMEOUT_MS = 60_000L

/**
 * client is internal rather than private, so other code in the same module can reach this exact
 * configured instance.
 */
class ApiService(internal val client: HttpClient) {
    /**
     * body() takes its target type from the declared return type, so changing TokensResponse here
     * changes what the JSON is decoded into; the same holds for every typed method below.
     */
    suspend fun login(body: LoginRequest): TokensResponse =
        client.post("auth/login") { setBody(body) }.body()

    /**
     * With no declared return type, the result is inferred from post as the raw HttpResponse, as
     * it is for logout below.
     */
    suspend fun changePassword(body: ChangePasswordRequest) =
        client.post("auth/password") { setBody(body) }

    /** Переключить активную роль. */
    suspend fun switchRole(role: String): SwitchRoleResponse =
        client.post("auth/role") { setBody(SwitchRoleRequest(role)) }.body()

    /** Server-side logout по refresh-токену. */
    suspend fun logout(refreshToken: String) =
        client.post("auth/logout") { setBody(RefreshRequest(refreshToken)) }

    /** Обмен refresh-JWT на свежую пару access+refresh. */
    suspend fun refresh(body: RefreshRequest): TokensResponse =
        client.post("auth/refresh") { setBody(body) }.body()

    /** Профиль текущего пользователя. */
    suspend fun me(): Me =
        client.get("auth/me").body()

    /**
     * Paths have no host or leading slash, so they resolve against the base URL the client is set up
     * with.
     */
    // ── Visits / Plan ──

    /** GET /visits/my — 我的出勤时间线。 */
    suspend fun myVisits(days: Int = 21): VisitsResponse =
        client.get("visits/my") {
            // days defaults to 21 and is always sent, so myVisits() requests visits/my?days=21.
            parameter("days", days)
        }.body()

    /** GET /visits/plan/{athleteId} — 该达人的排期。 */
    suspend fun plan(athleteId: String): PlanResponse =
        client.get("visits/plan/$athleteId").body()

    /** POST /visits/plan — 添加排期。 */
    suspend fun addToPlan(body: PlanRequest): HttpResponse =
        client.post("visits/plan") {
            setBody(body)
        }

    // ── Account Deletion ──
    suspend fun deletionPreview(): AccountDeletionView = client.get("me/deletion").body()
    /**
     * A null body goes to setBody, which for null sends Ktor's empty NullBody rather than
     * serialized JSON. approveRequest, rejectRequest, editMyAthlete, enroll, moveIn and
     * registerDevice handle their nullable bodies the same way.
     */
    suspend fun deleteAccount(body: AccountDeleteRequest?): AccountDeleted =
        client.post("me/deletion") {
            setBody(body)
        }.body()

    // ── 我的达人 ──
    suspend fun athletes(): AthletesResponse = client.get("me/athletes").body()

    /** DELETE /me/athletes/{id} — 移除达人。 */
    suspend fun removeAthlete(id: String): HttpResponse =
        client.delete("me/athletes/$id")

    /**
     * Paths have no host or leading slash, so the client must supply the base URL. Objects passed to
     * setBody need a serializer plugin on the client.
     */
    // ─── Makeup Visits ────────────────────────────────────────────────────────

    suspend fun makeupCredits(athleteId: String): MakeupCreditsResponse =
        client.get("visits/makeup/$athleteId").body()

    /**
     * Same athlete path as makeupCredits with a /slots suffix. That route lists the bookable
     * slots, while the shorter one returns the credits.
     */
    suspend fun makeupSlots(athleteId: String): MakeupSlotsResponse =
        client.get("visits/makeup/$athleteId/slots").body()

    /**
     * Returns the raw response, so a refused booking shows up only in its status code.
     */
    suspend fun bookMakeup(body: MakeupRequest): HttpResponse =
        client.post("visits/makeup") { setBody(body) }

    // ─── Certificates ─────────────────────────────────────────────────────────

    suspend fun certificates(athleteId: String): CertificatesResponse =
        client.get("certificates/athlete/$athleteId").body()

    suspend fun uploadCertificate(body: CertificateRequest): CertificateUploadResponse =
        client.post("certificates") { setBody(body) }.body()

    // ── Группы ────────────────────────────────────────────────────

    suspend fun groups(mine: Int? = null, year: Int? = null, free: Int? = null): GroupsResponse =
        client.get("groups") {
            // Each filter is appended only when non-null, so groups() requests plain groups and
            // groups(mine = 1) requests groups?mine=1.
            mine?.let { parameter("mine", it) }
            year?.let { parameter("year", it) }
            free?.let { parameter("free", it) }
        }.body()

    // ── Отзывы ────────────────────────────────────────────────────

    suspend fun pendingReviews(): PendingReviewsResponse =
        client.get("reviews/pending").body()

    /**
     * The review id for later review() and replyToReview() calls comes from the server's
     * RateResponse, not from this method.
     */
    suspend fun createReview(body: RateRequest): RateResponse =
        client.post("reviews") { setBody(body) }.body()

    suspend fun review(id: String): ReviewCard =
        client.get("reviews/$id").body()

    /**
     * Only the reply text goes into the body; the review id travels in the path.
     */
    suspend fun replyToReview(id: String, text: String): ReviewReplyResponse =
        client.post("reviews/$id/reply") { setBody(ReviewReplyRequest(text)) }.body()

    /**
     * from, to and all are all optional and each is omitted when null; adminDaySessions depends on
     * this by passing the same date twice with all = 1.
     */
    suspend fun sessions(from: String? = null, to: String? = null, all: Int? = null): SessionsResponse =
        client.get("sessions") {
            if (from != null) parameter("from", from)
            if (to != null) parameter("to", to)
            if (all != null) parameter("all", all)
        }.body()

    /** Все тренировки бассейна за день [date]. */
    suspend fun adminDaySessions(date: String): List<Session> =
        sessions(from = date, to = date, all = 1).items

    /**
     * Fetches one session's details; mark, comment, note and announce below all post to sub-paths
     * of this same session id.
     */
    suspend fun session(id: String): SessionDetails =
        client.get("sessions/$id").body()

    suspend fun mark(id: String, body: MarkRequest): MarkResponse =
        client.post("sessions/$id/mark") { setBody(body) }.body()

    suspend fun comment(id: String, body: CommentRequest): CommentResponse =
        client.post("sessions/$id/comment") { setBody(body) }.body()

    /**
     * note and announce post the same TextRequest type to different sub-paths and return the raw
     * response unchecked.
     */
    suspend fun note(id: String, body: TextRequest): HttpResponse =
        client.post("sessions/$id/note") { setBody(body) }

    suspend fun announce(id: String, body: TextRequest): HttpResponse =
        client.post("sessions/$id/announce") { setBody(body) }

    /**
     * Paths have no leading slash, so they resolve against the base URL configured on the given
     * client.
     */
    // Shift
    suspend fun shift(): ShiftState = client.get("staff/shift").body()
    /**
     * Start and end each send a POST with no body and return the raw response; shift() reads back
     * the resulting ShiftState.
     */
    suspend fun startShift(): HttpResponse = client.post("staff/shift/start")
    suspend fun endShift(): HttpResponse = client.post("staff/shift/end")

    // Dashboard
    suspend fun summary(): Summary = client.get("dashboard/summary").body()
    /**
     * Separate dashboard route from summary() with its own OwnerSummary type.
     */
    suspend fun ownerSummary(): OwnerSummary = client.get("dashboard/owner").body()
    suspend fun lanes(): LanesResponse = client.get("dashboard/lanes").body()
    suspend fun missing(): MissingResponse = client.get("dashboard/missing").body()

    // Sessions
    suspend fun cancelSession(id: String, body: CancelRequest): HttpResponse = client.post("sessions/$id/cancel") { setBody(body) }

    /**
     * Built by hand instead of through post { setBody(...) }, but the three body branches below
     * reproduce what setBody does, so the request on the wire is the same.
     */
    suspend fun remind(body: RemindRequest?): RemindResponse {
        val builder = HttpRequestBuilder()
        builder.method = HttpMethod.Post
        builder.url("dashboard/remind")
        // A null body becomes NullBody, an empty payload, while bodyType still names
        // RemindRequest.
        if (body == null) {
            builder.body = NullBody
            builder.bodyType = TypeInfo(RemindRequest::class, typeOf<RemindRequest>())
        } else if ((body as Any?) is OutgoingContent) {
            builder.setBody(body)
            builder.bodyType = null
        } else {
            // Any other value is tagged with RemindRequest type info, which the client's
            // serializer plugin uses to encode it.
            builder.setBody(body)
            builder.bodyType = TypeInfo(RemindRequest::class, typeOf<RemindRequest>())
        }
        // Executes the built request on the shared client, so the client's base URL and plugins
        // apply here as they do in the helper-based calls.
        val response = HttpStatement(builder, client).execute()
        // bodyNullable decodes with the explicit RemindResponse TypeInfo in place of the reified
        // body() helper.
        val result = response.call.bodyNullable(TypeInfo(RemindResponse::class, typeOf<RemindResponse>()))
        // The non-null cast throws if decoding yielded null instead of a RemindResponse.
        return result as RemindResponse
    }

    /**
     * Same hand-built pattern as remind but with no body: a GET on staff/members, decoded as
     * StaffResponse and cast, which throws on a null result.
     */
    suspend fun staff(): StaffResponse {
        val builder = HttpRequestBuilder()
        builder.url("staff/members")
        builder.method = HttpMethod.Get
        val response = HttpStatement(builder, client).execute()
        val result = response.call.bodyNullable(TypeInfo(StaffResponse::class, typeOf<StaffResponse>()))
        return result as StaffResponse
    }

    /**
     * Uses the same three-way body handling as remind, but POSTs to staff/members and returns the
     * response undecoded, leaving the status to the caller.
     */
    suspend fun addStaff(body: NewStaffRequest?): HttpResponse {
        val builder = HttpRequestBuilder()
        builder.method = HttpMethod.Post
        builder.url("staff/members")
        if (body == null) {
            builder.body = NullBody
            builder.bodyType = TypeInfo(NewStaffRequest::class, typeOf<NewStaffRequest>())
        } else if ((body as Any?) is OutgoingContent) {
            builder.setBody(body)
            builder.bodyType = null
        } else {
            builder.setBody(body)
            builder.bodyType = TypeInfo(NewStaffRequest::class, typeOf<NewStaffRequest>())
        }
        val response = HttpStatement(builder, client).execute()
        return response
    }

    /**
     * PATCH on the member's path with remind's three-way body handling; the raw response is
     * returned without decoding.
     */
    suspend fun editStaff(id: String, body: EditStaffRequest?): HttpResponse {
        val path = "staff/members/$id"
        val builder = HttpRequestBuilder()
        builder.method = HttpMethod.Patch
        builder.url(path)
        if (body == null) {
            builder.body = NullBody
            builder.bodyType = TypeInfo(EditStaffRequest::class, typeOf<EditStaffRequest>())
        } else if ((body as Any?) is OutgoingContent) {
            builder.setBody(body)
            builder.bodyType = null
        } else {
            builder.setBody(body)
            builder.bodyType = TypeInfo(EditStaffRequest::class, typeOf<EditStaffRequest>())
        }
        val response = HttpStatement(builder, client).execute()
        return response
    }

    /**
     * DELETE with no body on the same member path as editStaff; the reply is decoded as
     * RemoveStaffResponse and the cast throws if it is null.
     */
    suspend fun removeStaff(id: String): RemoveStaffResponse {
        val path = "staff/members/$id"
        val builder = HttpRequestBuilder()
        builder.method = HttpMethod.Delete
        builder.url(path)
        val response = HttpStatement(builder, client).execute()
        val result = response.call.bodyNullable(TypeInfo(RemoveStaffResponse::class, typeOf<RemoveStaffResponse>()))
        return result as RemoveStaffResponse
    }

    /**
     * userId goes in the path and the role string is wrapped into a RoleRequest body; the updated
     * roles come back as RolesResponse.
     */
    suspend fun addUserRole(userId: String, role: String): RolesResponse {
        val path = "staff/users/$userId/roles"
        val builder = HttpRequestBuilder()
        builder.method = HttpMethod.Post
        builder.url(path)
        val data = RoleRequest(role)
        // data is always a freshly built RoleRequest and never null, so only the OutgoingContent
        // check and the typed branch are needed here.
        if ((data as Any?) is OutgoingContent) {
            builder.setBody(data)
            builder.bodyType = null
        } else {
            builder.setBody(data)
            builder.bodyType = TypeInfo(RoleRequest::class, typeOf<RoleRequest>())
        }
        val response = HttpStatement(builder, client).execute()
        val result = response.call.bodyNullable(TypeInfo(RolesResponse::class, typeOf<RolesResponse>()))
        return result as RolesResponse
    }

    /**
     * The getter returns client on each access, so calls made through http and through client use
     * one and the same instance.
     */
    private val http: HttpClient get() = client

    // ── Сертификаты / проверка допуска ──
    // API contract: GET /certificates/pending.
    suspend fun pendingCertificates(): CertificatesResponse =
        // Возвращаем весь объект-обёртку CertificatesResponse.
        http.get("certificates/pending").body()

    // API contract: POST /certificates/{id}/review; возвращает сырой HttpResponse.
    suspend fun certificateReview(id: String, body: ReviewRequest): HttpResponse =
        http.post("certificates/$id/review") { setBody(body) }

    /**
     * Decodes into the same CertificatesResponse wrapper as certificates() and
     * pendingCertificates(), only from the clearance route.
     */
    suspend fun clearance(): CertificatesResponse = http.get("certificates/clearance").body()

    suspend fun paperCertificate(body: PaperCertRequest): HttpResponse =
        http.post("certificates/paper") { setBody(body) }

    // ── Upload файла ──
    // API contract: POST /files via multipart/form-data. Parts: `kind` plus `file`
    // with the file bytes, its content type and its name.
    //
    // Таймаут запроса задаётся параметром (по умолчанию 180с), таймаут сокета — 60с.
    suspend fun uploadFile(
        file: PickedFile,
        kind: String,
        timeoutMillis: Long = 180_000,
    ): UploadedFile {
        // The form has two parts in order: a plain text kind field, then the file part carrying
        // the raw bytes.
        val multipart = MultiPartFormDataContent(
            formData {
                // Имя поля — первый аргумент append.
                append("kind", kind)
                // The named-argument form of append attaches per-part headers, which the plain
                // kind field does not need.
                append(
                    key = "file",
                    value = file.bytes,
                    headers = Headers.build {
                        // The part's content type comes straight from file.mime.
                        append(HttpHeaders.ContentType, file.mime)
                        // The file name is quoted into the header as is, so a name like scan.pdf
                        // becomes filename="scan.pdf".
                        append(HttpHeaders.ContentDisposition, "filename=\"${file.name}\"")
                    },
                )
            },
        )
        // Uploads post to files and decode the reply as UploadedFile, which the caller needs to
        // refer to the stored file afterwards.
        return http.post("files") {
            // This per-request timeout block only takes effect when Ktor's HttpTimeout plugin is
            // installed on the client.
            timeout {
                // requestTimeoutMillis bounds the whole call, by default 180000 ms or three
                // minutes, and callers can pass a longer value for large files.
                requestTimeoutMillis = timeoutMillis
                socketTimeoutMillis = 60_000
            }
            // MultiPartFormDataContent is an OutgoingContent, so it is sent as built and the JSON
            // serializer is not involved.
            setBody(multipart)
        }.body()
    }

    // ── Сообщения остаются за API ──
    // API contract: POST /messages.
    suspend fun sendMessage(body: MessageRequest): MessageResponse =
        http.post("messages") { setBody(body) }.body()

    // ── Приложение ─────────────────────────────────────────────────────────

    suspend fun appRelease(): AppRelease =
        client.get("app/release") {
            // Only this request carries the X-Pool-Background header with value 1.
            header("X-Pool-Background", "1")
        }.body()

    // APK приходит целиком; имя файла в Content-Disposition должно совпасть
    // с запрошенной версией, иначе — IllegalStateException.
    suspend fun appApk(version: String): ByteArray {
        // The APK is fetched in full before any check runs.
        val response = client.get("app/apk") {
            timeout {
                // Only the request timeout is raised for this download; socket and connect
                // timeouts stay at the client's settings.
                requestTimeoutMillis = 300_000  // 5 мин
            }
        }
        // The comparison is an exact string match. For version 2.0 the header must read
        // attachment; filename="pool-2.0.apk" exactly, so a missing header or any difference in
        // spacing or quoting fails check before the body is read.
        check(response.headers[HttpHeaders.ContentDisposition] == "attachment; filename=\"pool-$version.apk\"")
        // The body is read into a ByteArray only after the header matched.
        return response.body()
    }

    // ── Заявки ─────────────────────────────────────────────────────────────

    suspend fun requests(): RequestsResponse =
        client.get("requests").body()

    /**
     * Same RequestsResponse type as requests(), but from the caller's own requests/mine route.
     */
    suspend fun myRequests(): RequestsResponse =
        client.get("requests/mine").body()

    /**
     * The short createRequest overload below builds a NewRequest and funnels into this method, so
     * both send the same body type.
     */
    suspend fun createRequest(body: NewRequest): RequestCreated =
        client.post("requests") { setBody(body) }.body()

    // Краткая форма: остальные поля NewRequest — по умолчанию.
    suspend fun createRequest(
        kind: String,
        athleteId: String,
        groupId: String? = null,
        targetSubscriptionId: String? = null,
    ): RequestCreated =
        createRequest(NewRequest(kind = kind, groupId = groupId, athleteId = athleteId,
            targetSubscriptionId = targetSubscriptionId))

    /**
     * Submits with an empty POST; the request id in the path is all the server gets.
     */
    suspend fun submitRequest(id: String): HttpResponse =
        client.post("requests/$id/submit")

    /**
     * approveRequest and rejectRequest share the nullable DecisionRequest body and differ only in
     * the final path segment.
     */
    suspend fun approveRequest(id: String, body: DecisionRequest?): HttpResponse =
        client.post("requests/$id/approve") { setBody(body) }

    suspend fun rejectRequest(id: String, body: DecisionRequest?): HttpResponse =
        client.post("requests/$id/reject") { setBody(body) }

    /** Закрытие заявки; тело — пустой DecisionRequest. */
    suspend fun closeRequest(id: String): HttpResponse =
        client.post("requests/$id/close") { setBody(DecisionRequest()) }

    /**
     * Оспаривание отработки по заявке: число занятий `lessons` и необязательная заметка
     * (пустая или из пробелов не отправляется).
     */
    suspend fun disputeMakeup(id: String, lessons: Int, note: String?): HttpResponse =
        client.post("requests/$id/makeup") {
            // takeIf replaces a blank note with null, so a note of two spaces becomes null while
            // late stays late; lessons is sent as given.
            setBody(DisputeMakeupRequest(lessons, note?.takeIf { it.isNotBlank() }))
        }

    /** Возврат заявки. */
    suspend fun returnRequest(id: String, note: String?): HttpResponse =
        client.post("requests/$id/return") { setBody(ReturnRequest(note)) }

    /** Перевод заявки в группу. */
    suspend fun changeRequestGroup(id: String, groupId: String?): HttpResponse =
        client.patch("requests/$id") { setBody(RequestGroupChange(groupId)) }

    /** Сдвиг даты старта заявки. */
    suspend fun changeRequestStart(id: String, startDate: String?): HttpResponse =
        client.patch("requests/$id/start") { setBody(RequestStartChange(startDate)) }

    /** Правка данных своего спортсмена. */
    suspend fun editMyAthlete(id: String, body: OwnAthleteEdit?): HttpResponse =
        client.patch("me/athletes/$id") { setBody(body) }

    /**
     * The slot is created under the group in the path; moveSlot and removeSlot address it
     * afterwards by slot id alone under groups/slots.
     */
    suspend fun addSlot(groupId: String?, body: SlotRequest?): SlotResponse =
        client.post("groups/$groupId/slots") { setBody(body) }.body()

    /**
     * PATCH reuses the SlotRequest body type of addSlot and returns the updated SlotResponse.
     */
    suspend fun moveSlot(slotId: String?, body: SlotRequest?): SlotResponse =
        client.patch("groups/slots/$slotId") { setBody(body) }.body()

    /**
     * Suspending HTTP calls for group slots, group members, subscription issuing
     * and subscription pricing. Each call builds a request on the shared client,
     * executes it and reads the typed response body.
     */
    suspend fun removeSlot(slotId: String): SlotResponse =
        client.delete("groups/slots/$slotId").body()

    /**
     * Members are listed per group id; expel below removes one of them by athlete id under the
     * same groups/{groupId}/members path.
     */
    suspend fun groupMembers(groupId: String): GroupMembersResponse =
        client.get("groups/$groupId/members").body()

    // Issues a subscription; the request object is sent as the body.
    suspend fun issueSubscription(body: IssueSubscriptionRequest): IssueSubscriptionResponse =
        client.post("subscriptions") { setBody(body) }.body()

    // Price of a subscription; valid_from is sent only when given.
    suspend fun subscriptionPrice(athleteId: String, months: Int = 1,
                                  validFrom: String? = null): SubscriptionPrice =
        client.get("subscriptions/price") {
            // athlete_id and months are always sent, so subscriptionPrice("a1") requests
            // subscriptions/price?athlete_id=a1&months=1.
            parameter("athlete_id", athleteId)
            parameter("months", months)
            // valid_from is appended only when given, like the optional filters elsewhere in this
            // class.
            validFrom?.let { parameter("valid_from", it) }
        }.body()

    /**
     * Subscriptions are listed per athlete id in the path.
     */
    suspend fun subscriptionsByAthlete(athleteId: String): SubscriptionsResponse =
        client.get("subscriptions/athlete/$athleteId").body()

    suspend fun plans(): PlansResponse =
        client.get("plans").body()

    suspend fun addClient(body: NewClientRequest): NewClientResponse =
        client.post("staff/clients") { setBody(body) }.body()

    suspend fun createGroup(body: NewGroupRequest): NewGroupResponse =
        client.post("groups") { setBody(body) }.body()

    /**
     * Same PATCH groups/{groupId} path as setGroupLanes. Only the body type differs, and this one
     * returns the raw response.
     */
    suspend fun editGroup(groupId: String, body: EditGroupRequest): HttpResponse =
        client.patch("groups/$groupId") { setBody(body) }

    /**
     * Methods returning HttpResponse leave checking the status to the caller. The others decode the
     * body into their response type, and that call throws if the body cannot be read as that type.
     */
    // coach — change group capacity
    suspend fun setGroupCapacity(groupId: String, capacity: Int): GroupCapacityResponse =
        client.patch("groups/$groupId/capacity") {
            // The capacity number is wrapped in GroupCapacityRequest and the new state is decoded
            // from GroupCapacityResponse.
            setBody(GroupCapacityRequest(capacity))
        }.body()

    suspend fun setGroupLanes(
        groupId: String,
        lanes: Int,
        share: List<LaneShareAnswer>? = null,
    ): GroupLanesResponse =
        client.patch("groups/$groupId") {
            // share may be null and is passed into GroupLanesRequest unchanged together with the
            // lane count.
            setBody(GroupLanesRequest(lanes, share))
        }.body()

    // coach — close group
    suspend fun closeGroup(groupId: String): HttpResponse =
        client.delete("groups/$groupId")

    // staff — edit / archive athlete
    suspend fun editAthlete(athleteId: String, body: EditAthleteRequest): HttpResponse =
        client.patch("staff/athletes/$athleteId") { setBody(body) }

    /**
     * Archiving is expressed as a DELETE on the same staff athlete path that editAthlete PATCHes.
     */
    suspend fun archiveAthlete(athleteId: String): HttpResponse =
        client.delete("staff/athletes/$athleteId")

    // edit own profile
    suspend fun editProfile(body: ProfileRequest): HttpResponse =
        client.patch("me") { setBody(body) }

    // certificate history, optionally filtered by a search query
    suspend fun certificateHistory(query: String? = null): CertificatesResponse =
        client.get("certificates/history") {
            // q is omitted only for null; an empty string is still sent as an empty q parameter.
            if (query != null) parameter("q", query)
        }.body()

    // requests filtered by status
    suspend fun requestsByStatus(status: String): RequestsResponse =
        client.get("requests") { parameter("status", status) }.body()

    // coach — expel athlete from group
    suspend fun expel(groupId: String, athleteId: String): HttpResponse =
        client.delete("groups/$groupId/members/$athleteId")

    // ——— enrollment ———
    suspend fun enroll(groupId: String, body: EnrollRequest?): HttpResponse =
        client.post("groups/$groupId/enroll") { setBody(body) }

    /**
     * Unlike enroll, which returns the raw response, move-in decodes a MoveInResponse.
     */
    suspend fun moveIn(groupId: String, body: MoveInRequest?): MoveInResponse =
        client.post("groups/$groupId/move-in") { setBody(body) }.body()

    // ——— staff ———
    // Returns the raw bytes and the bare MIME type (parameters after ';' dropped).
    suspend fun fileBytes(id: String): Pair<ByteArray, String> {
        // The file is fetched in one GET; both headers and body are read from the same response.
        val r = client.get("files/$id")
        // A missing Content-Type falls back to application/octet-stream.
        val type = r.headers[HttpHeaders.ContentType] ?: "application/octet-stream"
        // Parameters are cut off at the first semicolon and whitespace trimmed, so text/plain;
        // charset=utf-8 becomes text/plain.
        return r.body<ByteArray>() to type.substringBefore(';').trim()
    }

    /**
     * Reads one athlete's card from the staff athlete path that editAthlete and archiveAthlete
     * also target.
     */
    suspend fun athleteCard(athleteId: String): AthleteCard =
        client.get("staff/athletes/$athleteId").body()

    /**
     * q and by are sent only when non-null. pick adds pick=1 when true and is left out entirely
     * when false, never sent as 0.
     */
    suspend fun clients(query: String? = null, by: String? = null, pick: Boolean = false): ClientsResponse =
        client.get("staff/clients") {
            query?.let { parameter("q", it) }
            by?.let { parameter("by", it) }
            if (pick) parameter("pick", "1")
        }.body()

    // ——— materialize ———
    suspend fun materialize(): HttpResponse = client.post("sessions/materialize")

    /**
     * Registers the device for notifications; the DeviceRequest body may be null and is passed to
     * setBody unchanged.
     */
    suspend fun registerDevice(body: DeviceRequest?): HttpResponse =
        client.post("notifications/devices") { setBody(body) }

    suspend fun notifications(limit: Int? = null): NotificationsResponse =
        client.get("notifications") {
            // Without a limit no parameter is sent.
            if (limit != null) parameter("limit", limit)
        }.body()

    /* ---------- ===== ДОКУМЕНТЫ ===== ---------- */

    /** Список документов спортсмена. */
    suspend fun documents(athleteId: String): DocumentsResponse =
        client.get("documents/athlete/$athleteId").body()

    /** Сохранить/обновить данные документов. */
    suspend fun saveDocuments(
        athleteId: String,
        data: Map<String, String>,
        updatedAt: String? = null,
    ): DocumentsSaveResponse =
        client.put("documents/athlete/$athleteId") {
            // Sends the whole data map together with the optional updatedAt in one PUT and decodes
            // the DocumentsSaveResponse.
            setBody(DocumentsSaveRequest(data = data, updatedAt = updatedAt))
        }.body()

    /** Скачать документ. Возвращает (bytes, contentType без параметров). */
    suspend fun documentBytes(athleteId: String, kind: String): Pair<ByteArray, String> {
        // Same approach as fileBytes, addressed by athlete id and document kind in the path.
        val resp: HttpResponse = client.get("documents/athlete/$athleteId/$kind")
        val ct = resp.headers[HttpHeaders.ContentType] ?: "application/octet-stream"
        // resp.call.body reads the same body that resp.body would. The content type is trimmed as
        // in fileBytes, with the same octet-stream fallback.
        return resp.call.body<ByteArray>() to ct.substringBefore(';').trim()
    }

    suspend fun papers(athleteId: String): PapersResponse =
        client.get("documents/papers/$athleteId").body()

    /**
     * client.request with method set to Post sends the same kind of request that client.post
     * would.
     */
    suspend fun uploadPaper(athleteId: String, body: PaperRequest): HttpResponse =
        client.request {
            method = HttpMethod.Post
            url("documents/papers/$athleteId")
            setBody(body)
        }

    suspend fun markNotificationsRead(): HttpResponse =
        client.request {
            method = HttpMethod.Post
            url("notifications/read")
        }

    suspend fun removeNotification(id: String): HttpResponse =
        client.request {
            method = HttpMethod.Delete
            url("notifications/$id")
        }

    suspend fun clearNotifications(): HttpResponse =
        client.request {
            method = HttpMethod.Post
            url("notifications/clear")
            // The body is a one-entry map with all set to true rather than a request class, so its
            // encoding depends on how the client's serializer handles maps.
            setBody(mapOf("all" to true))
        }

    suspend fun events(): EventsResponse =
        client.get("events").body()

    suspend fun signUpForEvent(eventId: String, athleteId: String): HttpResponse =
        client.request {
            method = HttpMethod.Post
            url("events/$eventId/signup")
            // On sign-up the athlete id travels in the body, while cancelEventSignup puts it in
            // the path.
            setBody(EventSignupRequest(athleteId))
        }

    suspend fun cancelEventSignup(eventId: String, athleteId: String): HttpResponse =
        client.request {
            method = HttpMethod.Delete
            url("events/$eventId/signup/$athleteId")
        }

    suspend fun register(groupId: String, from: String, to: String): RegisterResponse =
        client.get("groups/$groupId/register") {
            // from and to are both required and always sent.
            parameter("from", from)
            parameter("to", to)
        }.body()

    suspend fun substitutions(): SubstitutionsResponse =
        client.get("substitutions").body()

    // Substitutions
    suspend fun freeCoaches(fromDate: String, toDate: String): FreeCoachesResponse =
        client.get("substitutions/free") {
            // The range is sent as from_date and to_date, unlike register and sessions, which use
            // from and to.
            parameter("from_date", fromDate)
            parameter("to_date", toDate)
        }.body()

    /**
     * Same substitutions/free route, but narrowed by session_id instead of a date range.
     */
    suspend fun freeCoachesFor(sessionId: String): FreeCoachesResponse =
        client.get("substitutions/free") { parameter("session_id", sessionId) }.body()

    /**
     * The offer's details go in the SubstitutionRequest body; accept, decline, hide and cancel
     * then address it by id.
     */
    suspend fun offerSubstitution(body: SubstitutionRequest): HttpResponse =
        client.post("substitutions") { setBody(body) }

    suspend fun acceptSubstitution(id: String): HttpResponse =
        client.post("substitutions/$id/accept")

    suspend fun declineSubstitution(id: String): HttpResponse =
        client.post("substitutions/$id/decline")

    /**
     * Cancelling is a DELETE on the substitution id, while accept, decline and hide are POSTs to
     * sub-paths.
     */
    suspend fun cancelSubstitution(id: String): HttpResponse =
        client.delete("substitutions/$id")

    suspend fun hideSubstitution(id: String): HttpResponse =
        client.post("substitutions/$id/hide")

    /**
     * Unlike hideSubstitution, this empty POST decodes a HiddenResponse from the reply.
     */
    suspend fun hideFinishedSubstitutions(): HiddenResponse =
        client.post("substitutions/hide-finished").body()

    // Visits

    suspend fun history(athleteId: String): HistoryResponse =
        client.get("visits/history/$athleteId").body()

    /**
     * Paths carry no host or leading slash, so they resolve against whatever base the given client is
     * set up with.
     */
    // --- Awards ---
    // Грамоты атлета.
    suspend fun awards(athleteId: String): AwardsResponse =
        client.get("awards/athlete/$athleteId").body()

    // Дать грамоту.
    suspend fun giveAward(body: GiveAwardRequest): io.ktor.client.statement.HttpResponse =
        client.post("awards") { setBody(body) }

    /**
     * The fully qualified return type is the same HttpResponse imported at the top.
     */
    suspend fun removeAward(id: String): io.ktor.client.statement.HttpResponse =
        client.delete("awards/$id")

    /**
     * Exchanges go to their own awards/exchange route with an ExchangeRequest body rather than an
     * award id in the path.
     */
    suspend fun exchangeAward(body: ExchangeRequest): io.ktor.client.statement.HttpResponse =
        client.post("awards/exchange") { setBody(body) }

    // --- Community: зал славы + чат ---
    suspend fun hall(): HallResponse = client.get("hall").body()

    /**
     * Reads the chat list that ask() below posts new questions into.
     */
    suspend fun chat(): ChatResponse = client.get("chat").body()

    // Вопрос в чат: текст + опциональное вложение + опц. тема.
    suspend fun ask(
        text: String,
        attachmentId: String? = null,
        topic: String? = null,
    ): HttpResponse = client.post("chat") {
        // attachmentId and topic are passed into ChatRequest even when null; only text is
        // required.
        setBody(ChatRequest(text = text, attachmentId = attachmentId, topic = topic))
    }

    // ── DELETE FROM PLAN ────────────────────────────────────────

    suspend fun removeFromPlan(athleteId: String, slotId: String): HttpResponse =
        client.delete("visits/plan/$athleteId/$slotId")

    // ── WARNINGS ────────────────────────────────────────────────

    suspend fun warn(bookingId: String, body: WarnRequest): WarnResponse =
        client.post("visits/$bookingId/warn") {
            // The booking id goes in the path and the warning details in the WarnRequest body.
            setBody(body)
        }.body()

    /**
     * An empty POST, but the reply is decoded as UnwarnResponse.
     */
    suspend fun unwarn(bookingId: String): UnwarnResponse =
        client.post("visits/$bookingId/unwarn").body()

    // ── RECEIPTS ────────────────────────────────────────────────

    suspend fun lastReceipt(athleteId: String): LastReceiptResponse =
        client.get("documents/receipts/last/$athleteId").body()

    /**
     * Unlike the family calls below, this one names the athlete in the path.
     */
    suspend fun myReceipts(athleteId: String): ReceiptsResponse =
        client.get("documents/receipts/mine/$athleteId").body()

    // ── SUBSCRIPTIONS ───────────────────────────────────────────

    suspend fun getPlan(athleteId: String): PlanResponse =
        client.get("visits/plan/$athleteId").body()

    // ── FAMILY RECEIPTS (no athleteId) ──────────────────────────

    /** Last receipt for the family. */
    suspend fun familyLastReceipt(): LastReceiptResponse =
        client.get("documents/receipts/last").body()

    /** Receipts for the whole family. */
    suspend fun familyReceipts(): ReceiptsResponse =
        client.get("documents/receipts/mine").body()
}
