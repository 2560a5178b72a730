package ru.pelvovan.app.ui.admin.sections

import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import ru.pelvovan.app.PickedFile
import ru.pelvovan.app.data.remote.POOL_MEDIA_MIMES
import ru.pelvovan.app.data.remote.mediaIsPhoto
import ru.pelvovan.app.data.remote.mediaSizeRefusal
import ru.pelvovan.app.data.remote.userMessage

/** Обрабатывает одну загрузку пулового медиа до конца. */
internal class PoolSettingsUploadMedia(
    private val picked: PickedFile,
    private val model: PoolSettingsViewModel,
    private val n: Int,
    private val slot: String,
) {
    /** Загружает медиа для настройки пула и обновляет состояние экрана. */
    suspend fun run() {
        runCatching {
            val photo = mediaIsPhoto(picked)
            // Фото сначала сжимается.
            val file = if (photo) withContext(Dispatchers.Default) { ShrinkPickedImageTask(picked).run() } else picked
            // Предварительная отбраковка известных типов в понятной форме.
            val mime = file.mime.substringBefore(';').trim().lowercase(Locale.ROOT)
            // The check uses the type of the shrunk file, not of the picked one.
            if (photo && mime !in PHOTO_MIMES) {
                throw MediaRefusal("Для сайта подходят фото JPEG или PNG и видео MP4 или MOV")
            }
            // Only video types are refused early; other non-photo types go through and are decided
            // by the server's type after upload.
            if (!photo && mime.startsWith("video/") && mime !in POOL_MEDIA_MIMES) {
                throw MediaRefusal("Для сайта подходят фото JPEG или PNG и видео MP4 или MOV")
            }
            // Проверка размера до загрузки.
            mediaSizeRefusal(file)?.let { throw MediaRefusal(it) }
            // Фото грузим с таймаутом по умолчанию, видео — с таймаутом в 10 минут.
            val uploaded = if (photo) {
                model.api.uploadFile(file, "other")
            } else {
                model.api.uploadFile(file, "other", 600_000L)
            }
            // Тип, который вернул сервер, важнее клиентского; без него берётся клиентский.
            val uploadedMime = uploaded.mime?.substringBefore(';')?.trim()?.lowercase(Locale.ROOT) ?: mime
            // The server's type is checked again after upload, so a file can be refused even
            // though it was already uploaded; an unlisted type never reaches the state.
            if (uploadedMime !in POOL_MEDIA_MIMES) {
                throw MediaRefusal("Для сайта подходят фото JPEG или PNG и видео MP4 или MOV")
            }
            // The thumbnail is decoded from the shrunk file, not the original.
            val thumbnail = if (uploadedMime.startsWith("image/")) {
                withContext(Dispatchers.Default) { DecodeThumbnailTask(file).run() }
            } else null
            Triple(uploaded.id, uploadedMime, thumbnail)
        }.onSuccess { (id, mime, thumbnail) ->
            if (!mime.startsWith("video/")) model.thumbsAsked.add(id)
            model._state.update {
                it.copy(
                    uploading = false,
                    uploadedForSlot = PoolUpload(n, id, slot),
                    media = it.media + (id to mime),
                    thumbs = if (thumbnail != null) it.thumbs + (id to thumbnail) else it.thumbs,
                    thumbsFailed = when {
                        // Videos get no thumbnail, so they never count as failed.
                        mime.startsWith("video/") -> it.thumbsFailed
                        // A decoded thumbnail clears any earlier failure for the same id.
                        thumbnail != null -> it.thumbsFailed - id
                        else -> it.thumbsFailed + id
                    },
                )
            }
        }.onFailure { error ->
            val message = when (error) {
                is MediaRefusal -> error.message ?: ""
                else -> error.userMessage()
            }.ifBlank { "Не загрузилось — попробуйте ещё раз" }
            // The state's media list is left unchanged.
            model._state.update { it.copy(uploading = false, error = message) }
        }
    }
}
