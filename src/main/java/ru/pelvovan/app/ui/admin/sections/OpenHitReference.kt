/*
 * Forwards each search hit it receives to openHit on the captured ChatsViewModel.
 */
package ru.pelvovan.app.ui.admin.sections

import ru.pelvovan.app.data.remote.ChatSearchHit

private class OpenHitReference(private val viewModel: ChatsViewModel) :
    (ChatSearchHit) -> Unit {
    override fun invoke(hit: ChatSearchHit) = viewModel.openHit(hit)
}
