/*
 * Client-side helpers for coach media. Before upload, mediaSizeRefusal uses mediaIsPhoto to choose
 * a size cap and mediaSizeText to build a refusal message. The ApiService extensions wrap the
 * media and photo-consent endpoints. Attachments can be fetched in two ways: downloaded whole
 * together with their MIME type, or probed with a one-byte Range request that returns the resolved
 * URL, the Authorization header and the MIME type, so the caller can load the file itself.
 */
package ru.pelvovan.app.data.remote

import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.request
import io.ktor.http.HttpHeaders
import ru.pelvovan.app.PickedFile

/** Лимиты медиа: вид файла при загрузке, число файлов, размер и таймаут. */
const val MEDIA_FILE_KIND = "coach_media"
const val MEDIA_MAX_FILES = 5
const val MEDIA_PHOTO_BYTES = 10L * 1024 * 1024
const val MEDIA_VIDEO_BYTES = 50L * 1024 * 1024
const val MEDIA_UPLOAD_TIMEOUT_MS = 600_000L
const val MEDIA_SIZE_NOTE = "Фото до 10 МБ, видео до 50 МБ (около минуты)"
const val MEDIA_TOO_MANY = "Больше 5 файлов в одно сообщение не помещается — остальное отправьте вторым."

/**
 * Entries are lowercase because mediaIsPhoto lowercases the extension before checking it.
 */
private val MEDIA_VIDEO_EXT = setOf("mp4", "mov")

/** Размер понятно: «412 КБ» / «3,1 МБ». */
fun mediaSizeText(bytes: Long): String =
    when {
        // Rounds to the nearest KB with a minimum of 1. For example, 421,888 bytes gives
        // (421888+512)/1024 = 412 КБ, and 0 bytes shows as 1 КБ.
        bytes < 1024 * 1024 -> "${maxOf(1L, (bytes + 512) / 1024)} КБ"
        else -> {
            // Computes tenths of a MiB, rounded half up. For 3,250,586 bytes:
            // (32,505,860+524,288)/1,048,576 = 31, shown as 3,1 МБ.
            val tenths = (bytes * 10 + 512 * 1024) / (1024 * 1024)
            "${tenths / 10},${tenths % 10} МБ"
        }
    }

/** Фото ли это (иначе считаем видео). Решает лимит размера до загрузки. */
fun mediaIsPhoto(file: PickedFile): Boolean {
    if (file.mime.startsWith("image/")) return true
    if (file.mime.startsWith("video/")) return false
    // When the MIME type is neither image nor video, only the mp4 and mov extensions count as
    // video. Any other name, including one with no extension, is treated as a photo and gets the
    // smaller 10 MB cap.
    return file.name.substringAfterLast('.', "").lowercase() !in MEDIA_VIDEO_EXT
}

/** Человеческий отказ, когда файл тяжелее лимита; null — годится. */
fun mediaSizeRefusal(file: PickedFile): String? {
    val photo = mediaIsPhoto(file)
    val cap = if (photo) MEDIA_PHOTO_BYTES else MEDIA_VIDEO_BYTES
    // The size comes from the bytes already held in memory. A file exactly at the cap is accepted.
    val size = file.bytes.size.toLong()
    if (size <= cap) return null
    val name = file.name.ifBlank { "файл" }
    // These literals must be kept in step with MEDIA_PHOTO_BYTES and MEDIA_VIDEO_BYTES.
    val cut = if (photo) "10" else "50"
    return "«$name» — ${mediaSizeText(size)}, это больше $cut МБ. Такой файл не отправить."
}

suspend fun ApiService.mediaList(groupId: String? = null, sessionId: String? = null): MediaList {
    val response = client.get("media") {
        // An id that is null is left out of the query rather than sent empty.
        groupId?.let { parameter("group_id", it) }
        sessionId?.let { parameter("session_id", it) }
    }
    return response.body()
}

/** Загрузка медиа-файла на сервер с увеличенным таймаутом. */
suspend fun ApiService.uploadMediaFile(file: PickedFile): UploadedFile =
    uploadFile(file, MEDIA_FILE_KIND, MEDIA_UPLOAD_TIMEOUT_MS)

suspend fun ApiService.createMedia(body: MediaCreateRequest): MediaCreated =
    client.post("media") {
        setBody(body)
    }.body()

suspend fun ApiService.revokeMedia(id: String): MediaRevoked =
    client.delete("media/$id").body()

/** Скрыть медиа-пост. */
suspend fun ApiService.hideMedia(id: String): MediaHidden =
    client.post("media/$id/hide") { setBody("{}") }.body()

/** Скачать файл вложения; MIME из Content-Type ответа. */
suspend fun ApiService.mediaFileBytes(postId: String, attachmentId: String): Pair<ByteArray, String> {
    val response = client.get("media/$postId/files/$attachmentId") { timeout { requestTimeoutMillis = 600_000 } }
    // Parameters after the semicolon are dropped, so "video/mp4; codecs=x" becomes "video/mp4". A
    // missing header falls back to application/octet-stream.
    val mime = (response.headers[HttpHeaders.ContentType] ?: "application/octet-stream")
        .substringBefore(';').trim()
    return response.body<ByteArray>() to mime
}

/** Адрес файла вложения с заголовком авторизации; Range 0-0 отдаёт MIME без полной загрузки. */
suspend fun ApiService.mediaFileSource(postId: String, attachmentId: String): MediaFileSource {
    val response = client.get("media/$postId/files/$attachmentId") {
        // Asking for a single byte exposes Content-Type without transferring the file.
        header(HttpHeaders.Range, "bytes=0-0")
    }
    // The header is read from the request the client actually sent, so any authorization the
    // client added is passed on for the caller to reuse with the URL.
    val auth = response.request.headers[HttpHeaders.Authorization]
    val mime = (response.headers[HttpHeaders.ContentType] ?: "application/octet-stream")
        .substringBefore(';').trim()
    return MediaFileSource(
        url = response.request.url.toString(),
        headers = if (auth != null) mapOf(HttpHeaders.Authorization to auth) else emptyMap(),
        mime = mime,
    )
}

/** Согласие группы на фото. */
suspend fun ApiService.groupPhotoConsent(groupId: String): GroupPhotoConsent =
    client.get("groups/$groupId/photo-consent").body()

/** Ответ на запрос согласия: true разрешает фото. */
suspend fun ApiService.answerPhotoConsent(consent: Boolean, athleteId: String? = null): PhotoConsentAnswer =
    client.post("photo-consent") { setBody(PhotoConsentRequest(consent, athleteId)) }.body()

/** Список согласий на фото с фильтром по состоянию. */
suspend fun ApiService.photoConsentList(state: String?): PhotoConsentPage =
    client.get("photo-consent") { parameter("state", state) }.body()
