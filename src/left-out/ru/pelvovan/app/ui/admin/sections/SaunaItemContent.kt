/*
 * Renders one sauna booking as a card in the admin section. It shows a semibold heading built from
 * the room title, the formatted day and the time range, then the booking's detail lines, then a
 * wrapping row of action controls. The state holder and the two mutable markers are neither read
 * nor written here. They go unchanged to SaunaBookingActions, so any change to which booking is
 * being prepaid or decided happens there.
 */
package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.poolBlock
import ru.pelvovan.app.data.remote.SaunaBooking

@Composable
fun SaunaItemContent(
    booking: SaunaBooking,
    state: State<AdminUiState>,
    prepaying: MutableState<Long?>,
    deciding: MutableState<Long?>,
) {
    Column(Modifier.fillMaxWidth().poolBlock()) {
        // The room title and day are joined by a middle dot, followed by a comma and the time text
        // that saunaTime derives from timeFrom and hours.
        Text(
            "${booking.roomTitle} · ${booking.day.dayTitle()}, " +
                booking.timeFrom.saunaTime(booking.hours),
            fontWeight = FontWeight.SemiBold,
            fontSize = 15.sp,
            color = Ink,
        )
        BookingLines(booking, false)
        // FlowRow wraps the actions onto further lines when they do not fit the card width, with
        // 8dp between items and 6dp between rows.
        FlowRow(
            Modifier.padding(top = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            SaunaBookingActions(booking, state, prepaying, deciding)
        }
    }
}
