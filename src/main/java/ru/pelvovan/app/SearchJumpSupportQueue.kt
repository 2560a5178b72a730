package ru.pelvovan.app

import androidx.compose.runtime.State

import ru.pelvovan.app.ui.support.SupportState
import ru.pelvovan.app.ui.support.SupportViewModel

/**
 * Показывает непустое сообщение поддержки тостом и снимает сообщение из VM.
 */
internal suspend fun searchJumpSupportQueue(
    go: SearchGo,
    queue: State<SupportState>,
    support: SupportViewModel,
) {
    val error = queue.value.message?.takeIf { it.isNotBlank() }
    if (error != null) go.toast(error)
    // A blank message shows no toast but is still cleared, so it does not linger.
    if (queue.value.message != null) support.clearMessage()
}
