/*
 * Adapts ClientViewModel.loadChatImage into a plain function taking an image name.
 */
package ru.pelvovan.app.ui.client

internal class ClientMessagesLoadChatImage(
    private val receiver: ClientViewModel
) : (String) -> Unit {
    override fun invoke(imageName: String) { receiver.loadChatImage(imageName) }
}
