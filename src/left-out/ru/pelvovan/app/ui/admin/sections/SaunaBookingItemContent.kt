/*
 * Renders one sauna booking as a card in a lazy list: a bold header line, the booking's detail
 * lines, wrapped tags and a button that hands the booking to model.repeatBooking. The class itself
 * is the item lambda: the list calls it with an index, and it reads only the items and model it
 * was built with.
 */
package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.poolBlock
import ru.pelvovan.app.core.design.today
import ru.pelvovan.app.data.remote.SaunaBooking

/**
 * Draws one booking card per index; an index outside items throws.
 */
class SaunaBookingItemContent(
    private val items: List<SaunaBooking>,
    private val model: SaunaViewModel,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override operator fun invoke(scope: LazyItemScope, index: Int) {
        val booking = items[index]
        // Show the year only when it differs from the current one
        val year = if (booking.day.take(4) != today().take(4)) " ${booking.day.take(4)}" else ""
        Column(modifier = Modifier.fillMaxWidth().poolBlock()) {
            // The header joins the room title, dayTitle of the day, the year suffix (either empty
            // or a space plus the day's first four characters) and saunaTime of the start and
            // hours; only the year suffix is worked out here.
            Text(
                "${booking.roomTitle} · ${dayTitle(booking.day)}$year, ${saunaTime(booking.timeFrom, booking.hours)}",
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                color = Ink,
            )
            // Passes short = false, the same flag the series card uses when it shows its first
            // visit.
            BookingLines(booking = booking, short = false)
            // Tags wrap onto new lines, 6dp apart, instead of being clipped.
            FlowRow(
                modifier = Modifier.padding(top = 2.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) { bookingTags(booking) }
            // Offered for every booking, whatever its day or status.
            PoolButton(
                text = "Повторить бронь",
                variant = PoolButtonVariant.Secondary,
                enabled = true,
                onClick = { model.repeatBooking(booking) },
                modifier = Modifier.padding(top = 6.dp),
            )
        }
    }

}
