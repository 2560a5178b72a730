package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.time.Instant
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.dayNumber
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.core.design.Magenta700
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.PoolScreenPadding
import ru.pelvovan.app.core.design.shiftDays
import ru.pelvovan.app.data.remote.PoolWeekClosure
import ru.pelvovan.app.data.remote.PoolWeekResponse
import ru.pelvovan.app.data.remote.poolInstant
import ru.pelvovan.app.ui.common.laneRuns

@Composable
private fun LanesError(s: String, onRetry: () -> Unit, padded: Boolean = true) {
    val rowMod  = if (padded) Modifier.fillMaxWidth().padding(horizontal = PoolScreenPadding)
                  else        Modifier.fillMaxWidth()
    Row(modifier = rowMod, verticalAlignment = Alignment.CenterVertically) {
        // The weight gives the text the leftover width, so long messages wrap instead of pushing
        // the retry button off the row.
        Text(s, modifier = Modifier.weight(1f), color = Magenta700, fontSize = 13.5.sp, lineHeight = 18.sp)
        PoolButton("Повторить", onRetry, PoolButtonVariant.Ghost, compact = true)
    }
}

private fun weekTitle(s: String, e: String): String {
    val fs = formatDate(s); val fe = formatDate(e)
    // Equal first seven characters mean the same year and month for yyyy-MM-dd dates, so only the
    // start's day number precedes the full end date.
    return if (s.take(7) == e.take(7)) "${dayNumber(s)}–$fe" else "$fs – $fe"
}

/** Закрытие, которое не удаётся разобрать, считается пересекающим день. */
private fun closedOn(c: PoolWeekClosure, day: String): Boolean =
    runCatching {
        // The day runs between consecutive midnights. A null from poolInstant, or a null start or
        // end, throws here and falls back to the default true.
        val ms = Instant.parse(poolInstant(day, "00:00")!!)
        val me = Instant.parse(poolInstant(shiftDays(day, 1), "00:00")!!)
        val cs = Instant.parse(c.startsAt!!)
        // Half-open overlap: a closure ending exactly at midnight is not shown on the next day,
        // and one starting at the next midnight is not shown on this one.
        cs < me && Instant.parse(c.endsAt!!) > ms
    }.getOrDefault(true)

@Composable
private fun DayNotes(r: PoolWeekResponse, date: String) {
    r.closures.filter { closedOn(it, date) }.forEach { c ->
        val window = c.period?.takeIf { it.isNotBlank() }?.let { " · $it" } ?: ""
        Text("Бассейн закрыт: ${c.title}$window. Тренировки на это время отменены.",
             modifier = Modifier.padding(bottom = 4.dp), color = Magenta700,
             fontSize = 13.5.sp, lineHeight = 18.sp)
    }
    // Plain string comparison orders yyyy-MM-dd dates correctly. The note appears only for days
    // after the horizon, not on it.
    r.horizonTo?.let { h ->
        if (h < date) Text(
            "Тренировки на этот день ещё не заведены: они появляются из «Расписания чаши» на несколько недель вперёд (сейчас — до ${formatDate(h)}).",
            modifier = Modifier.padding(bottom = 4.dp), color = Neutral700,
            fontSize = 13.sp, lineHeight = 17.sp,
        )
    }
}

/** Места дня: тренировки, перенесённые тренировки и брони — по одному месту на каждый ряд подряд идущих дорожек. */
private fun daySpots(week: PoolWeekResponse, date: String): List<WeekSpot> =
    week.items.filter { it.date.take(10) == date }
        .map { WeekSpot(it.startTime, it.endTime, it.kind, it.lane, it.span, item = it) } +
    week.movedAway.filter { it.date.take(10) == date }
        .map { WeekSpot(it.startTime, it.endTime, it.kind, it.lane, it.span, movedAway = it) } +
    week.bookings.filter { it.date.take(10) == date }
        .flatMap { b ->
            laneRuns(b.lanes).map { (lane, lanes) ->
                WeekSpot(b.startTime, b.endTime, "water", lane, lanes, booking = b)
            }
        }
