/*
 * Starts one async thumbnail load per pair in the chunk in the given scope, then waits for all of
 * them and returns their results.
 */
package ru.pelvovan.app.ui.client

import androidx.compose.ui.graphics.ImageBitmap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import ru.pelvovan.app.data.remote.MediaFile

/** Загрузка группы параллельных запросов */
internal class ClientViewModelLoadThumbsGot(
    private val chunk: List<Pair<String, MediaFile>>,
    private val model: ClientViewModel,
) {
    suspend operator fun invoke(scope: CoroutineScope): List<Pair<String, ImageBitmap?>> {
        // Results keep chunk order: sids a, b, c give a, b, c, whichever finishes first.
        return chunk.map { (sid, mf) ->
            scope.async { loadThumbItem(sid, mf, model) }
        }.awaitAll()
    }
}
