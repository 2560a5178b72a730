package ru.pelvovan.app.ui.coach

/** Reloads the absence data. */
private class LoadAbsenceFunction(private val receiver: CoachViewModel) : () -> Unit {
    /**
     * Lets loadAbsence be passed where a plain () -> Unit callback is expected.
     */
    override fun invoke() {
        receiver.loadAbsence()
    }
}
