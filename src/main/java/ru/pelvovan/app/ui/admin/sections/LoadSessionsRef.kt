/*
 * Adapts a SessionsViewModel to a no-argument function that calls load each time.
 */
package ru.pelvovan.app.ui.admin.sections

/**
 * Reference helper for load.
 */
private class LoadSessionsRef(
    private val receiver: SessionsViewModel,
) : () -> Unit {
    override fun invoke() {
        receiver.load()
    }
}
