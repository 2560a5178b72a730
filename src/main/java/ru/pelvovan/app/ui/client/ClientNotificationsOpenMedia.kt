/*
 * Exposes ClientViewModel.openMedia as a no-argument function object for callbacks.
 */
package ru.pelvovan.app.ui.client

internal class ClientNotificationsOpenMedia(
    private val receiver: ClientViewModel
) : () -> Unit {
    override fun invoke() { receiver.openMedia() }
}
