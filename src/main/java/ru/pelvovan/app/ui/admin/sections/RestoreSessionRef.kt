/*
 * Adapts a SessionsViewModel to a no-argument function that calls restore each time.
 */
package ru.pelvovan.app.ui.admin.sections

/**
 * Reference helper for restore.
 */
private class RestoreSessionRef(
    private val receiver: SessionsViewModel,
) : () -> Unit {
    override fun invoke() {
        receiver.restore()
    }
}
