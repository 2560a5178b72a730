package ru.pelvovan.app.ui.admin

import androidx.compose.runtime.MutableState

/** Sets the absence answer ask in state. */
private class AdminCertificatesSetAbsenceAsk(
    private val absenceAskState: MutableState<AbsenceAnswerAsk?>,
) : (AbsenceAnswerAsk) -> Unit {
    /**
     * Each call replaces any ask already held in absenceAskState.
     */
    override fun invoke(ask: AbsenceAnswerAsk) {
        setAbsenceAsk(absenceAskState, ask)
    }
}
