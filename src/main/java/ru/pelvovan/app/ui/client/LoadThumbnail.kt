package ru.pelvovan.app.ui.client

import androidx.compose.ui.graphics.ImageBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.pelvovan.app.data.remote.MediaFile
import ru.pelvovan.app.data.remote.mediaFileBytes
import ru.pelvovan.app.decodeThumbnail

/**
 * Fetches a post's media file and decodes a 320px thumbnail off the main
 * thread. The result is keyed by "postId/fileId"; a failed fetch or decode
 * yields `null` for that key.
 */
private suspend fun ClientViewModel.loadThumbnail(postId: String, file: MediaFile): Pair<String, ImageBitmap?> {
    // For post "p1" and file "f2", the key is "p1/f2".
    val key = "$postId/${file.id}"
    val bitmap = runCatching {
        val (bytes, _) = api.mediaFileBytes(postId, file.id)
        // Decoding is CPU-bound, so it moves to Default. The second element of the pair is
        // ignored.
        withContext(Dispatchers.Default) { decodeThumbnail(bytes, 320) }
    }.getOrNull()
    return key to bitmap
}

/** Миниатюра одного файла поста для загрузки группами ([ClientViewModelLoadThumbsGot]). */
internal suspend fun loadThumbItem(postId: String, file: MediaFile, model: ClientViewModel): Pair<String, ImageBitmap?> =
    model.loadThumbnail(postId, file)
