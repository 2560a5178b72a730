/*
 * Suspending block for one submission, run with the caller's scope. busy and error are state the
 * caller owns and reads, and note is read when the block runs, not when it is built.
 */
package ru.pelvovan.app.ui.coach

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.pelvovan.app.data.remote.userMessage

/** Sends the absence report, then closes the dialog or shows the error. */
private class AbsenceReportSubmit(
    private val viewModel: CoachViewModel,
    private val athleteId: String,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val note: MutableState<String>,
    private val onClose: () -> Unit,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        busy.value = true
        error.value = null
        viewModel.reportAbsence(athleteId, note.value).onSuccess { onClose() }
            .onFailure { error.value = it.userMessage() }
        // Runs after either outcome, so busy also clears after onClose has already run.
        busy.value = false
    }
}
