/*
 * Adds rows to a lazy list for the sauna admin screen: a day header with a compact booking button,
 * and a search field. Both rows read the screen state through saunaState(state) and hand user
 * actions to SaunaViewModel by method reference. The two small selection handlers pass a booking
 * and a shared MutableState holding the selected booking to selectBooking and deselectBooking.
 */
package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.PoolScreenPadding
import ru.pelvovan.app.data.remote.SaunaBooking

// Day title with the button that books a slot on that day.
private fun LazyListScope.bookingRow(model: SaunaViewModel, state: State<SaunaState>) {
    // Each call adds exactly one list item, so the header scrolls with the rest of the list.
    item {
        Column(Modifier.padding(horizontal = PoolScreenPadding)) {
            Spacer(Modifier.height(10.dp))
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) makes the title fill the leftover width, which pushes the button to
                // the row's end even though the arrangement is Start.
                Text(
                    dayTitle(saunaState(state).day),
                    Modifier.weight(1f),
                    color = Ink,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                PoolButton("Занять время", onClick = model::bookAction, compact = true)
            }
        }
    }
}

/**
 * These handlers swap the argument order: they take the booking first, while selectBooking and
 * deselectBooking take the selection state first.
 */
private fun onBookingSelected(booking: SaunaBooking, selectedBooking: MutableState<SaunaBooking?>) {
    selectBooking(selectedBooking, booking)
}

private fun onBookingDeselected(booking: SaunaBooking, selectedBooking: MutableState<SaunaBooking?>) {
    deselectBooking(selectedBooking, booking)
}

// Search field for bookings by phone or name.
private fun LazyListScope.findField(model: SaunaViewModel, state: State<SaunaState>) {
    item {
        Column(Modifier.padding(horizontal = PoolScreenPadding)) {
            // The field shows the find text from the current state and sends every edit to
            // findChanged.
            PoolField(
                value = saunaState(state).find,
                onChange = model::findChanged,
                placeholder = "Телефон, имя или фамилия",
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(4.dp))
        }
    }
}
