/*
 * Draws the booking at the given index as a row whose remembered tap handler opens that booking's
 * card in the view model.
 */
package ru.pelvovan.app.ui.common

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ru.pelvovan.app.data.remote.LaneBooking

@Composable
fun LaneBookItemContent(items: List<LaneBooking>, vm: LaneBookingsViewModel, index: Int) {
    val booking = items[index]
    val onClick = remember(vm, booking) { { vm.openCard(booking.id) } }
    LaneBookingRow(booking, onClick)
}
