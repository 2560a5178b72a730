package ru.pelvovan.app.data.remote

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpHeaders

class ApiService(private val client: HttpClient) {
    // ——— health ———
    suspend fun ping(): PingResponse =
        client.get("ping").body()

    // ——— auth ———
    suspend fun authWebApp(initData: String): WebAppAuthResponse =
        client.post("auth/web-app") { setBody(WebAppAuthRequest(initData)) }.body()

    suspend fun authCode(code: String): WebAppAuthResponse =
        client.post("auth/code") { setBody(CodeAuthRequest(code.uppercase())) }.body()

    suspend fun dev(token: String): WebAppAuthResponse =
        client.get("auth/dev") { parameter("token", token) }.body()

    // ——— today / schedule ———
    suspend fun today(): TodayResponse =
        client.get("me/today").body()

    suspend fun month(ym: String): MonthResponse =
        client.get("me/month") { parameter("ym", ym) }.body()

    // ——— reminders ———
    suspend fun createReminder(body: CreateReminderRequest?): CreateReminderResponse =
        client.post("me/reminders") { setBody(body) }.body()

    suspend fun cancelReminder(occurrenceId: String, scheduledIso: String): CancelReminderResponse =
        client.post("me/reminders/cancel") { setBody(CancelReminderRequest(occurrenceId, scheduledIso)) }.body()

    // ——— notification settings ———
    suspend fun getNotificationSettings(): NotificationSettingsDto =
        client.get("me/notification-settings").body()

    suspend fun updateNotificationSettings(body: UpdateNotificationSettingsRequest?): NotificationSettingsDto =
        client.patch("me/notification-settings") { setBody(body) }.body()

    // ——— quests ———
    suspend fun questsActive(): QuestsResponse =
        client.get("me/quests/active").body()

    suspend fun questAccept(questId: String) {
        // No body is read, so the call returns nothing to the caller.
        client.post("me/quests/$questId/accept")
    }

    // ——— group ———
    suspend fun groupTeammates(): TeammatesResponse =
        client.get("me/group/teammates").body()

    // ——— enrollment ———
    suspend fun enroll(groupId: String, body: EnrollRequest?): HttpResponse =
        client.post("groups/$groupId/enroll") { setBody(body) }

    suspend fun moveIn(groupId: String, body: MoveInRequest?): MoveInResponse =
        client.post("groups/$groupId/move-in") { setBody(body) }.body()

    // ——— staff ———
    suspend fun checkIn(body: CheckInRequest?): CheckInResponse =
        client.post("staff/check-in") { setBody(body) }.body()

    // Returns the raw bytes and the bare MIME type (parameters after ';' dropped).
    suspend fun fileBytes(id: String): Pair<ByteArray, String> {
        val r = client.get("files/$id")
        // A response without Content-Type still yields a type, so the second element is never
        // null.
        val type = r.headers[HttpHeaders.ContentType] ?: "application/octet-stream"
        // Example: "text/plain; charset=utf-8" becomes "text/plain", so callers compare against
        // bare types only.
        return r.body<ByteArray>() to type.substringBefore(';').trim()
    }

    suspend fun athleteCard(athleteId: String): AthleteCard =
        client.get("staff/athletes/$athleteId").body()

    suspend fun clients(query: String? = null, by: String? = null, pick: Boolean = false): ClientsResponse =
        client.get("staff/clients") {
            // A null filter leaves the parameter out entirely rather than sending it empty.
            query?.let { parameter("q", it) }
            by?.let { parameter("by", it) }
            // "pick" is sent only when true; false omits it instead of sending "0".
            if (pick) parameter("pick", "1")
        }.body()

    // ——— materialize ———
    suspend fun materialize(): HttpResponse = client.post("sessions/materialize")

    /**
     * The raw response goes back to the caller, which must read the status and body itself.
     */
    suspend fun registerDevice(body: DeviceRequest?): HttpResponse =
        client.post("notifications/devices") { setBody(body) }
}
