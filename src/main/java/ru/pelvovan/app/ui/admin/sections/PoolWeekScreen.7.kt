package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.WEEKDAYS
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.weekdayOf
import ru.pelvovan.app.data.remote.LaneGridBooking
import ru.pelvovan.app.data.remote.PoolWeekItem
import ru.pelvovan.app.data.remote.PoolWeekMovedAway
import ru.pelvovan.app.ui.common.LaneTag
import ru.pelvovan.app.ui.common.laneInk
import ru.pelvovan.app.ui.common.lanesWords

@Composable
fun WeekCellDialog(
    cell: WeekCell,
    onClose: () -> Unit,
    onOpenSession: (sessionId: String, date: String?) -> Unit,
    onOpenBooking: ((bookingId: String, dayId: String?) -> Unit)? = null,
) {
    // The weekday index is clamped to 0..7 before lookup, so WEEKDAYS must hold eight entries for
    // index 7 to be valid.
    val wd = WEEKDAYS[weekdayOf(cell.date).coerceIn(0, 7)].replaceFirstChar { it.uppercase() }
    PoolDialog(title = "$wd, ${formatDate(cell.date)} · ${cell.from}", onClose = onClose, footer = {
        PoolButton("Закрыть", onClose, variant = PoolButtonVariant.Secondary)
    }) {
        Column(Modifier.heightIn(max = 460.dp).verticalScroll(rememberScrollState())) {
            Text("дорожка ${cell.lane}", fontSize = 13.5.sp, color = Neutral700, lineHeight = 18.sp)
            Spacer(Modifier.height(10.dp))
            // A spot may carry a booking, an item and a moved-away session at once; each non-null
            // part gets its own block, and every spot ends with a 12dp gap.
            cell.here.forEach { sp ->
                if (sp.booking != null) {
                    val b = sp.booking
                    Text(b.title?.takeIf { it.isNotBlank() } ?: "Бронь дорожек", color = laneInk, style = MaterialTheme.typography.titleSmall)
                    LaneTag("бронь", modifier = Modifier.padding(vertical = 4.dp))
                    // listOfNotNull drops a null lanes text; a blank coach name shows "без
                    // тренера".
                    Text(listOfNotNull("${b.startTime}–${b.endTime}", lanesWords(b.lanes), b.coachName?.takeIf { it.isNotBlank() } ?: "без тренера").joinToString(" · "), fontSize = 13.5.sp, color = Neutral700, lineHeight = 18.sp)
                    // onClose runs before navigating, so the dialog is dismissed first. The button
                    // appears only when a booking handler is given.
                    if (onOpenBooking != null) PoolButton("Открыть бронь", { onClose(); onOpenBooking(b.bookingId, b.dayId) }, variant = PoolButtonVariant.Ghost, compact = true, modifier = Modifier.padding(top = 4.dp))
                }
                if (sp.item != null) {
                    SpotItem(sp.item)
                    // take(10) keeps the first ten characters of the date, the length of a
                    // yyyy-MM-dd value.
                    PoolButton("Открыть ведомость", { onClose(); onOpenSession(sp.item.sessionId, sp.item.date.take(10)) }, variant = PoolButtonVariant.Ghost, compact = true, modifier = Modifier.padding(top = 4.dp))
                }
                if (sp.away != null) {
                    SpotAway(sp.away)
                    // A null movedToDate passes null as the date.
                    PoolButton("Открыть на новом месте", { onClose(); onOpenSession(sp.away.sessionId, sp.away.movedToDate?.take(10)) }, variant = PoolButtonVariant.Ghost, compact = true, modifier = Modifier.padding(top = 4.dp))
                }
                Spacer(Modifier.height(12.dp))
            }
        }
    }
}
