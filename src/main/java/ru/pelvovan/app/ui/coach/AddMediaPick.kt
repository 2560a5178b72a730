/*
 * Adds a picked file to the pending media picks. A photo that mediaSizeRefusal rejects is first
 * shrunk on a background dispatcher. If the result is still refused, the refusal text goes to
 * error and nothing is added. Otherwise the error is cleared, the pick is appended at once without
 * a thumbnail, and photos get a 320 thumbnail afterwards.
 */
package ru.pelvovan.app.ui.coach

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import ru.pelvovan.app.PickedFile
import ru.pelvovan.app.data.remote.mediaIsPhoto
import ru.pelvovan.app.data.remote.mediaSizeRefusal
import ru.pelvovan.app.decodeThumbnail
import ru.pelvovan.app.shrinkImage

internal suspend fun addMediaPick(
    picked: PickedFile,
    error: MutableState<String?>,
    picks: MutableState<List<MediaPick>>
) {
    val shrunk = if (mediaIsPhoto(picked) && mediaSizeRefusal(picked) != null) {
        withContext(Dispatchers.Default) { shrinkImage(picked) }
    } else {
        picked
    }
    mediaSizeRefusal(shrunk)?.let {
        error.value = it
        return
    }
    error.value = null
    val isPhoto = mediaIsPhoto(shrunk)
    val pick = MediaPick(shrunk, video = !isPhoto, thumb = null)
    picks.value = picks.value + pick
    if (!isPhoto) return
    val thumbnail = withContext(Dispatchers.Default) { decodeThumbnail(shrunk.bytes, 320) }
    // Matching by identity finds this exact entry even if picks changed during decoding; if it was
    // removed meanwhile, it is not re-added.
    picks.value = picks.value.map {
        if (it === pick) MediaPick(shrunk, video = false, thumb = thumbnail) else it
    }
}
