/*
 * Loads thumbnails in batches of three, running each batch in parallel and appending its results
 * to mediaThumbs before starting the next.
 */
package ru.pelvovan.app.ui.client

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.update
import ru.pelvovan.app.data.remote.MediaFile

/** Загрузка миниатюр группами по три */
internal class ClientViewModelLoadThumbs(
    private val wanted: List<Pair<String, MediaFile>>,
    private val model: ClientViewModel,
) {
    suspend operator fun invoke() {
        for (chunk in wanted.chunked(3)) {
            // coroutineScope returns only after all loads in the batch finish, so state changes
            // once per batch.
            val got = coroutineScope { ClientViewModelLoadThumbsGot(chunk, model).invoke(this) }
            model._state.update { it.copy(mediaThumbs = it.mediaThumbs + got) }
        }
    }
}
