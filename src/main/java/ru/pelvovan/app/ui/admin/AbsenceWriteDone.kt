package ru.pelvovan.app.ui.admin

import androidx.compose.runtime.MutableState

/**
 * Picks the request to write the absence for and clears the previous write error.
 */
private class AbsenceWriteDone(
    private val absenceWriteError: MutableState<String?>,
    private val absenceWrite: MutableState<ru.pelvovan.app.data.remote.PoolRequest?>,
) : (ru.pelvovan.app.data.remote.PoolRequest) -> Unit {
    override fun invoke(it: ru.pelvovan.app.data.remote.PoolRequest) {
        // Cleared before the new request is set, so an error from the previous write never shows
        // against this one.
        absenceWriteError.value = null
        absenceWrite.value = it
    }
}
