/*
 * Saves a media file to the gallery, using the viewer's bytes or a download, under a name built
 * from the file id and MIME type, then clears mediaSaving and shows a message or error.
 */
package ru.pelvovan.app.ui.client

import ru.pelvovan.app.saveMedia
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import ru.pelvovan.app.SaveOutcome
import ru.pelvovan.app.core.design.ViewedFile
import ru.pelvovan.app.data.remote.mediaFileBytes
import ru.pelvovan.app.data.remote.userMessage

/** Сохранение файла */
private class ClientViewModelSaveShot(
    private val bytes: ByteArray,
    private val fileId: String,
    private val mime: String,
) {
    operator fun invoke() = saveMedia(bytes, mediaFileName(fileId, mime), mime)
}

// Сохранение кадра: берём байты уже открытого файла либо скачиваем их, затем обновляем состояние.
internal suspend fun ClientViewModel.saveShotInBackground(opened: ViewedFile?, postId: String, fileId: String) {
    runCatching {
        // An open file's bytes are reused without a download; if its bytes are null, the throw
        // ends in onFailure.
        val (bytes, mime) = opened?.let { it.bytes!! to it.mime } ?: api.mediaFileBytes(postId, fileId)
        // The file write runs on Dispatchers.Default, off the caller's thread.
        withContext(Dispatchers.Default) { ClientViewModelSaveShot(bytes, fileId, mime)() }
    }.onSuccess { outcome ->
        _state.update {
            it.copy(
                mediaSaving = false,
                message = when (outcome) {
                    SaveOutcome.Saved -> "Сохранено в галерею, альбом «Касатка»"
                    // Shared sets no message.
                    SaveOutcome.Shared -> null
                    SaveOutcome.Failed -> "Сохранить не удалось"
                },
            )
        }
    }.onFailure { e -> _state.update { it.copy(mediaSaving = false, error = e.userMessage()) } }
}

/** Имя файла в галерее: «kasatka-<id>» с расширением по MIME. */
internal fun mediaFileName(fileId: String, mime: String): String {
    val ext = when {
        mime == "image/png" -> "png"
        mime == "image/webp" -> "webp"
        // This is checked after png and webp, so other image types such as image/jpeg get jpg.
        mime.startsWith("image/") -> "jpg"
        mime == "video/quicktime" -> "mov"
        mime.startsWith("video/") -> "mp4"
        else -> "bin"
    }
    // For example, id 42 with video/quicktime gives kasatka-42.mov.
    return "kasatka-$fileId.$ext"
}
