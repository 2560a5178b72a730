package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.Cyan100
import ru.pelvovan.app.core.design.Cyan200
import ru.pelvovan.app.core.design.Cyan700
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Magenta100
import ru.pelvovan.app.core.design.Magenta700
import ru.pelvovan.app.core.design.Neutral100
import ru.pelvovan.app.core.design.Neutral200
import ru.pelvovan.app.core.design.Neutral600
import ru.pelvovan.app.data.remote.LaneGridBooking
import ru.pelvovan.app.data.remote.PoolWeekItem
import ru.pelvovan.app.data.remote.PoolWeekMovedAway

@Composable
private fun WeekCellBox(
    row: TimeRow,
    here: List<WeekSpot>,
    hit: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // Only the first spot sets colour, label and bottom line; the remaining spots show up only in
    // the "+N" counter.
    val spot = here.firstOrNull()
    // Посетительская бронь рисуется своей ячейкой.
    val booking = spot?.booking
    // A visitor booking on the first spot takes over the whole cell, and hit is passed as false,
    // so a booking cell never gets the highlight border.
    if (booking != null) {
        BookingCellBox(row, booking, hit = false, modifier = modifier, onClick = onClick)
        return
    }
    val first = spot?.item
    val away = spot?.away
    val moving = first?.moved == true
    // Тренер не назначен: ячейка подсвечивается и подписывается «?».
    val noCoach = first != null &&
        (first.coachLastName.isNullOrBlank())
    // The order sets priority: a moved-away lesson hides cancel, a cancelled one hides the missing
    // coach, and both of those hide a moved slot. Cancelled and no coach share the same
    // background.
    val bg = when {
        spot == null -> Neutral200
        away != null -> Neutral100                 // занятие перенесено отсюда
        first?.canceled == true -> Magenta100      // проведение отменено
        noCoach -> Magenta100                      // без тренера
        moving -> Cyan200                          // слот перенесён
        else -> Cyan100
    }
    val mod = modifier
        .height(44.dp)
        .background(bg)
        .then(if (hit) Modifier.border(2.dp, Cyan700) else Modifier)
        .then(if (spot != null) Modifier.clickable(onClick = onClick) else Modifier)
        .padding(horizontal = 3.dp, vertical = 0.dp)
    Box(modifier = mod, contentAlignment = Alignment.Center) {
        if (spot != null) {
            Column(
                verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Фамилия(и) тренера в этой ячейке: один тренер — одна строка,
                // несколько — метки первых двух через «/».
                val lastNames = here.mapNotNull { it.item }
                val label = when {
                    // lastNames holds only spots with an item, so away and booking spots never
                    // count toward the split label. Each mark falls back to the first letter of
                    // the last name, then to "?".
                    lastNames.size > 1 ->
                        lastNames.take(2).joinToString("/\n") { it.coachMark ?: (it.coachLastName?.take(1) ?: "?") }
                    // noCoach also covers a blank last name, which is shown as "?".
                    first != null -> if (noCoach) "?" else (first.coachLastName ?: "")
                    away != null -> away.coachLastName?.takeIf { it.isNotBlank() } ?: away.groupName ?: ""
                    else -> ""
                }
                val multi = lastNames.size > 1
                Text(
                    text = label,
                    fontSize = if (multi) 11.sp else 12.5.sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = if (multi) 13.sp else 16.sp,
                    color = when {
                        away != null -> Neutral600     // ушло — приглушено
                        first?.canceled == true -> Magenta700
                        noCoach -> Magenta700         // без тренера — на заметку
                        else -> Ink
                    },
                    textDecoration = if (away != null || first?.canceled == true) {
                        androidx.compose.ui.text.style.TextDecoration.LineThrough
                    } else null,
                    textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                    maxLines = if (multi) 2 else 1,
                    overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                )
                // Нижняя строка ячейки: куда перенесено, отмена, перенос,
                // подмена или собственное время начала слота.
                val moveInfo = away?.movedToLabel?.substringBefore(" в ") ?: "перенос"
                val info = when {
                    away != null -> "→ $moveInfo"
                    first?.canceled == true -> "отменена"
                    moving -> "перенос"
                    first?.substituted == true -> "подмена"
                    // The start time is shown only when the slot starts off the row boundary and
                    // no status line applies.
                    spot.startTime != row.from -> spot.startTime
                    else -> null
                }
                if (info != null) {
                    val infoColor = when {
                        first?.canceled == true -> Magenta700
                        moving || first?.substituted == true -> Cyan700
                        else -> Neutral600
                    }
                    Text(info, fontSize = 10.sp, lineHeight = 12.sp, color = infoColor,
                        maxLines = 1, overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis)
                }
                // Сколько ещё слотов в этой ячейке сверх первого.
                val moreCount = here.size - 1
                if (moreCount > 0) {
                    Text("+$moreCount", fontSize = 10.sp, lineHeight = 12.sp, color = Cyan700)
                }
            }
        }
    }
}
