package ru.pelvovan.app.ui.support

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import ru.pelvovan.app.PickedFile
import ru.pelvovan.app.data.remote.SupportThread
import ru.pelvovan.app.data.remote.supportReply
import ru.pelvovan.app.data.remote.userMessage
import ru.pelvovan.app.shrinkImage

/** Загружает вложения (предварительно ужатые) и отправляет ответ в обращение. */
private suspend fun SupportViewModel.sendReply(files: List<PickedFile>, thread: SupportThread, text: String) {
    runCatching {
        // Uploads run one at a time; any failure skips the reply entirely. An empty list sends
        // text only.
        val ids = files.map { f ->
            val part = withContext(Dispatchers.Default) { shrinkImage(f) }
            api.uploadFile(part, "other").id
        }
        api.supportReply(thread.clientId, text.trim(), ids)
    }.onSuccess {
        val msg = if (thread.isGuest()) guestReplyWords(guestContactLine(thread.phone, thread.contact)) else "Ответ отправлен"
        _state.update {
            it.copy(
                sending = false,
                replySent = it.open?.clientId == thread.clientId,
                notice = msg
            )
        }
        reloadThread(thread.clientId)
    }.onFailure { e -> _state.update { it.copy(sending = false, notice = e.userMessage()) } }
}
