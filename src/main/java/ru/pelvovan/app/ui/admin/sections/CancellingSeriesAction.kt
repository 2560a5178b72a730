/*
 * Invoking it writes first into the shared cancellingSeries state; repeat calls write the same
 * booking again.
 */
package ru.pelvovan.app.ui.admin.sections

import androidx.compose.runtime.MutableState
import ru.pelvovan.app.data.remote.SaunaBooking

internal class CancellingSeriesAction(
    private val first: SaunaBooking,
    private val cancellingSeries: MutableState<SaunaBooking?>,
) : () -> Unit {
    override fun invoke() {
        cancellingSeries.value = first
    }
}
