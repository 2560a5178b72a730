/*
 * Exposes ClientViewModel.openSignup as a no-argument function object for callbacks.
 */
package ru.pelvovan.app.ui.client

internal class ClientProgressOpenSignup(
    private val receiver: ClientViewModel
) : () -> Unit {
    override fun invoke() { receiver.openSignup() }
}
