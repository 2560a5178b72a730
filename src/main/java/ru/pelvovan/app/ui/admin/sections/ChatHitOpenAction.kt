/*
 * A no-argument callback that hands the captured hit to onOpen on each call.
 */
package ru.pelvovan.app.ui.admin.sections

import ru.pelvovan.app.data.remote.ChatSearchHit

private class ChatHitOpenAction(
    private val onOpen: (ChatSearchHit) -> Unit,
    private val hit: ChatSearchHit,
) : () -> Unit {
    override fun invoke() = onOpen(hit)
}
