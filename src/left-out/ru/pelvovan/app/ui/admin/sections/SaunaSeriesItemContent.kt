/*
 * Draws one lazy-list row for a recurring sauna booking series, picked from items by index. The
 * row shows the room and time of the first visit, its booking lines, and how many upcoming
 * non-declined visits remain along with the nearest date. A button writes the series id into the
 * shared cancellingSeries state, where any code reading that state sees which series was chosen.
 */
package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.poolBlock
import ru.pelvovan.app.core.design.today

class SaunaSeriesItemContent(
    private val items: List<SaunaSeriesGroup>,
    private val cancellingSeries: MutableState<String?>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override operator fun invoke(scope: LazyItemScope, index: Int) {
        val group = items[index]
            // first() throws on a group with no visits, so every group needs at least one visit;
            // the title, booking lines and series id all come from this visit.
            val first = group.visits.first()
            // Upcoming visits of the series that were not declined
            val future = group.visits.filter { it.day >= today() && it.status != "declined" }
            Column(modifier = Modifier.fillMaxWidth().poolBlock()) {
                Text(
                    "${first.roomTitle} · ${saunaTime(first.timeFrom, first.hours)}",
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = Ink,
                )
                BookingLines(booking = first, short = false)
                // The nearest date is simply the first element of future, so it is the earliest
                // only if visits are in date order. With no future visits the suffix is an empty
                // string.
                Text(
                    "Впереди посещений: ${future.size}" +
                        (future.firstOrNull()?.let { ", ближайшее ${formatDate(it.day)}" } ?: ""),
                    fontSize = 13.sp,
                    color = Neutral700,
                )
                // When the first visit has no seriesId, the click returns early and leaves
                // cancellingSeries unchanged.
                PoolButton(
                    text = "Отменить регулярную бронь",
                    variant = PoolButtonVariant.Ghost,
                    fullWidth = true,
                    enabled = true,
                    onClick = {
                        cancellingSeries.value = first.seriesId ?: return@PoolButton
                    },
                    modifier = Modifier.padding(top = 4.dp),
                )
            }
    }

}
