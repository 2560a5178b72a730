/*
 * Adapts a SessionsViewModel to an Int function that passes its argument unchanged to shiftDay.
 */
package ru.pelvovan.app.ui.admin.sections

/**
 * Reference helper for SessionsViewModel.shiftDay.
 */
private class ShiftDayRef(
    private val receiver: SessionsViewModel,
) : (Int) -> Unit {
    override fun invoke(shift: Int) {
        receiver.shiftDay(shift)
    }
}
