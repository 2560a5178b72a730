/*
 * Wraps the app's HTTP endpoints for health, auth, schedule, reminders, notification settings,
 * quests, group and staff check-in. Each suspend method sends one request through the injected
 * HttpClient to a relative path, so the base URL and body encoding come from the client's
 * configuration. Most methods decode the response with body() into the declared type. The methods
 * hold no state of their own, so they can be called in any order.
 */
package ru.pelvovan.app.data.remote

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.setBody

class ApiService(private val client: HttpClient) {
    // ——— health ———
    suspend fun ping(): PingResponse =
        client.get("ping").body()

    // ——— auth ———
    suspend fun authWebApp(initData: String): WebAppAuthResponse =
        client.post("auth/web-app") { setBody(WebAppAuthRequest(initData)) }.body()

    /**
     * The code is uppercased before sending, so "ab12" and "AB12" post the same body.
     */
    suspend fun authCode(code: String): WebAppAuthResponse =
        client.post("auth/code") { setBody(CodeAuthRequest(code.uppercase())) }.body()

    /**
     * Unlike the other auth calls, this is a GET with the token in the query string, not in a
     * body.
     */
    suspend fun dev(token: String): WebAppAuthResponse =
        client.get("auth/dev") { parameter("token", token) }.body()

    // ——— today / schedule ———
    suspend fun today(): TodayResponse =
        client.get("me/today").body()

    /**
     * ym is passed through unchanged as a query parameter; no format check happens here.
     */
    suspend fun month(ym: String): MonthResponse =
        client.get("me/month") { parameter("ym", ym) }.body()

    // ——— reminders ———
    suspend fun createReminder(body: CreateReminderRequest?): CreateReminderResponse =
        client.post("me/reminders") { setBody(body) }.body()

    /**
     * Both values travel in the JSON body rather than in the path.
     */
    suspend fun cancelReminder(occurrenceId: String, scheduledIso: String): CancelReminderResponse =
        client.post("me/reminders/cancel") { setBody(CancelReminderRequest(occurrenceId, scheduledIso)) }.body()

    // ——— notification settings ———
    suspend fun getNotificationSettings(): NotificationSettingsDto =
        client.get("me/notification-settings").body()

    /**
     * Uses PATCH and decodes the reply into the same settings type that the GET above returns.
     */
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

    // ——— staff ———
    suspend fun checkIn(body: CheckInRequest?): CheckInResponse =
        client.post("staff/check-in") { setBody(body) }.body()
}
