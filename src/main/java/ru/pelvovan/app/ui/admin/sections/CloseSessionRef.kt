/*
 * Wraps a SessionsViewModel as a no-argument function that calls its close method.
 */
package ru.pelvovan.app.ui.admin.sections

/**
 * Reference helper for SessionsViewModel.close.
 */
private class CloseSessionRef(
    private val receiver: SessionsViewModel,
) : () -> Unit {
    override fun invoke() {
        receiver.close()
    }
}
