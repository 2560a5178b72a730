/*
 * Adapts a SessionsViewModel to a String function that passes its argument unchanged to showDay.
 */
package ru.pelvovan.app.ui.admin.sections

/**
 * Reference helper for showDay.
 */
private class ShowDayRefFirst(
    private val receiver: SessionsViewModel,
) : (String) -> Unit {
    override fun invoke(d: String) {
        receiver.showDay(d)
    }
}
