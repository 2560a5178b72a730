/*
 * Wraps a SessionsViewModel as a no-argument function that calls clearMessage on each invocation.
 */
package ru.pelvovan.app.ui.admin.sections

/**
 * Reference helper for SessionsViewModel.clearMessage.
 */
private class ClearMessageRef(
    private val receiver: SessionsViewModel,
) : () -> Unit {
    override fun invoke() {
        receiver.clearMessage()
    }
}
