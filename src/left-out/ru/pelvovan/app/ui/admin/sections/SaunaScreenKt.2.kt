/*
 * Builds pieces of the sauna admin screen: a header with a tab switcher, an error view with retry,
 * a calendar wrapper, and button pairs for three confirmations (cancel one booking, cancel a
 * series, delete). The caller owns all screen state as MutableState holders and passes them in,
 * and the small read and write helpers wrap access to their values. In each button pair, the
 * dismiss button only resets its holder to null or false. The confirm button calls the view model
 * first and then resets the same holder, which closes the confirmation.
 */
package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlin.Triple
import ru.pelvovan.app.core.design.ErrorState
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolSegment
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.PoolScreenPadding
import ru.pelvovan.app.data.remote.SaunaBooking

// Readers and writers for the remembered states of the sauna admin screen.
private fun readTabIndex(state: MutableState<Int>): Int = state.value

/**
 * Writing the value recomposes every reader of the tab index, including the segment's selected
 * item.
 */
private fun writeTabIndex(state: MutableState<Int>, index: Int) {
    state.value = index
}

private fun readFormOpen(state: MutableState<Boolean>): Boolean = state.value

private fun writeFormOpen(state: MutableState<Boolean>, open: Boolean) {
    state.value = open
}

private fun readPendingBooking(state: MutableState<SaunaBooking?>): SaunaBooking? = state.value

private fun readSeriesBooking(state: MutableState<SaunaBooking?>): SaunaBooking? = state.value

private fun readDecision(state: MutableState<Triple<SaunaBooking, String, Boolean>?>): Triple<SaunaBooking, String, Boolean>? = state.value

private fun readOpenBooking(state: MutableState<SaunaBooking?>): SaunaBooking? = state.value

private fun readDeleteOpen(state: MutableState<Boolean>): Boolean = state.value

private fun writeDeleteOpen(state: MutableState<Boolean>, open: Boolean) {
    state.value = open
}

private fun readCancelReason(state: MutableState<String>): String = state.value

@Composable private fun ScreenHeaderItem(reload: () -> Unit, tab: MutableState<Int>, state: State<SaunaState>) {
    Column(Modifier.padding(horizontal = PoolScreenPadding)) {
        val value = readSaunaState(state)
        val s = "заявок ждут ответа: ${value.waiting}"
        val s1 = "бронирование"
        // The subtitle and the requests tab label both depend on the waiting count: with waiting =
        // 3, the subtitle shows 3 and the tab reads "Заявки · 3". With 0 (or less), both fall back
        // to the plain texts.
        val subtitle = if (value.waiting > 0) s else s1
        ScreenHeader("Сауна", subtitle, reload)
        val labels = listOf("Календарь", "Заявки · ${value.waiting}", "История")
        val labels2 = listOf("Календарь", "Заявки", "История")
        val labels3 = if (value.waiting > 0) labels else labels2
        val selectedIndex = readTabIndex(tab)
        // Keyed on the tab holder, so the same lambda instance is kept across recompositions until
        // a different holder is passed.
        val onSelect = remember<(Int) -> Unit>(tab) { selectionFlowValue -> writeTabIndex(tab, selectionFlowValue) }
        // Every tab stays enabled: the requests tab also lists bookings waiting for prepayment.
        PoolSegment(labels3, selectedIndex, onSelect, isEnabled = { true })
        Spacer(Modifier.height(8.dp))
    }
}

@Composable private fun ErrorItem(model: SaunaViewModel, state: State<SaunaState>) {
    val value = readSaunaState(state)
    val error = value.error
    val s = "Попробуйте ещё раз."
    // A null error falls back to a generic retry hint.
    val text = if (error == null) s else error
    // A bound reference to model.load, remembered per model, that serves as the retry action.
    val reload = remember(model) { model::load }
    ErrorState("Сауна не загрузилась", text, reload)
}

@Composable private fun CalendarItem(model: SaunaViewModel, state: State<SaunaState>) {
    CalendarBlock(readSaunaState(state), model)
}

@Composable private fun CancelBookingButtons(model: SaunaViewModel, pending: SaunaBooking, reason: MutableState<String>, pendingBooking: MutableState<SaunaBooking?>) {
    // Dismissing clears the pending booking without touching the model.
    val onDismiss = remember<() -> Unit> { { setPendingBooking(pendingBooking, null) } }
    // The reason is passed as a holder, so the text typed by click time is read then, not the
    // value at composition.
    val onCancel = remember<() -> Unit>(model, pending, reason) {
        {
            // Cancel runs before the holder is cleared; it uses the captured pending parameter, so
            // clearing the holder does not change which booking is cancelled.
            model.cancel(pending, readCancelReason(reason))
            setPendingBooking(pendingBooking, null)
        }
    }
    PoolButton("Отмена", onDismiss, variant = PoolButtonVariant.Secondary)
    PoolButton("Снять", onCancel, enabled = true)
}

@Composable private fun CancelSeriesButtons(booking: SaunaBooking, model: SaunaViewModel, pendingBooking: MutableState<SaunaBooking?>) {
    val onDismiss = remember<() -> Unit> { { setSeriesBooking(pendingBooking, null) } }
    val onCancelAll = remember<() -> Unit>(booking, model) {
        {
            val seriesId = booking.seriesId
            // A booking with no seriesId skips the model call, but the confirmation still closes.
            if (seriesId != null) {
                model.cancelSeries(seriesId)
            }
            setSeriesBooking(pendingBooking, null)
        }
    }
    PoolButton("Отмена", onDismiss, variant = PoolButtonVariant.Secondary)
    PoolButton("Отменить все будущие", onCancelAll, enabled = true)
}

@Composable private fun DeleteButtons(model: SaunaViewModel, confirmDelete: MutableState<Boolean>) {
    val onDismiss = remember<() -> Unit> { { writeDeleteOpen(confirmDelete, false) } }
    val onDelete = remember<() -> Unit>(model) {
        {
            // Purge is requested first, then the confirmation flag is set to false.
            model.purge()
            writeDeleteOpen(confirmDelete, false)
        }
    }
    PoolButton("Отмена", onDismiss, variant = PoolButtonVariant.Secondary)
    PoolButton("Удалить", onDelete, enabled = true)
}
