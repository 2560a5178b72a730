package ru.pelvovan.app.data.remote

import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.HttpHeaders

suspend fun ApiService.awardTitle(body: AwardTitleRequest) = client.post("hall") {
    setBody(body)
}

suspend fun ApiService.removeTitle(id: String) = client.delete("hall/$id")

suspend fun ApiService.hallCsv(season: String?): ByteArray =
    client.get("hall/export.csv") { parameter("season", season) }.body()

suspend fun ApiService.clearReadNotifications(): RemovedResponse =
    client.post("notifications/clear") { setBody(EmptyBody()) }.body()

/** Число непрочитанных уведомлений: считаем `readAt == null`; при ошибке — 0. */
suspend fun ApiService.unreadNotifications(): Int = runCatching {
    notifications(200).items.count { it.readAt == null }
}.getOrDefault(0)

/** GET файла с MIME-типом из заголовка ответа. */
suspend fun ApiService.fileWithMime(path: String): Pair<ByteArray, String> {
    val resp = client.get(path)
    // Without a Content-Type header, the data is treated as generic binary.
    val mime = resp.headers[HttpHeaders.ContentType] ?: "application/octet-stream"
    // Parameters after ';' are dropped, so "text/csv; charset=utf-8" becomes "text/csv".
    return resp.body<ByteArray>() to mime.substringBefore(';').trim()
}
