package ru.pelvovan.app.data.remote

import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.http.HttpHeaders

suspend fun ApiService.guides(): GuideList =
    client.get("guides").body()

/**
 * Buffers the whole video in memory, paired with its bare MIME type.
 */
suspend fun ApiService.guideVideo(id: String): Pair<ByteArray, String> {
    val response = client.get("guides/$id/video")
    // Fall back to MP4 when the server sends no content type; parameters such as charset are dropped.
    val mime = response.headers[HttpHeaders.ContentType] ?: "video/mp4"
    // For example, "video/webm; codecs=vp9" yields "video/webm".
    return response.body<ByteArray>() to mime.substringBefore(';').trim()
}
