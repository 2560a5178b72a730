package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.RowStatus
import ru.pelvovan.app.core.design.Tag
import ru.pelvovan.app.core.design.Cyan700
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Magenta700
import ru.pelvovan.app.core.design.Neutral600
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.data.remote.PoolWeekItem
import ru.pelvovan.app.data.remote.PoolWeekMovedAway

@Composable
private fun SpotItem(item: PoolWeekItem) {
    Text(
        item.groupName,
        color = Ink,
        style = MaterialTheme.typography.titleSmall
    )

    // Flags are independent, so several tags can show at once, always in this order.
    val tags = buildList {
        if (item.canceled) add("отменена" to RowStatus.Crit)
        if (item.moved) add("перенесена" to RowStatus.Wait)
        if (item.substituted) add("подмена" to RowStatus.Wait)
        if (item.status == "done") add("проведена" to RowStatus.Info)
    }
    // FlowRow is skipped when there are no tags, so no empty padded row is left.
    if (tags.isNotEmpty()) {
        FlowRow(
            modifier = Modifier.padding(vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            tags.forEach { (label, status) -> Tag(label, status) }
        }
    }

    val coachName = item.coachName?.takeIf { it.isNotBlank() } ?: "тренер не назначен"
    val coachLine = listOfNotNull(
        coachName,
        item.substitutedFrom?.takeIf { it.isNotBlank() }?.let { "вместо $it" }
    ).joinToString(" · ")
    // Colour checks the raw coachName, so the placeholder shows in magenta whenever no coach is
    // set.
    Text(
        coachLine,
        color = if (item.coachName.isNullOrBlank()) Magenta700 else Neutral700,
        fontSize = 13.5.sp,
        lineHeight = 18.sp
    )

    // Parts join with " · ". Training start shows only when it differs from the water start, and
    // the end time and lane note are optional. For example, start "07:00", end "07:45", lane set,
    // 12 of 16 booked gives "вода 07:00–07:45 · записано 12/16".
    val metaLine = listOfNotNull(
        item.lessonStart?.takeIf { it != item.startTime }?.let { "тренировка с $it" },
        "вода ${item.startTime}${item.endTime?.let { "–$it" }.orEmpty()}",
        if (item.lane == null) "дорожка не указана" else null,
        "записано ${item.booked}/${item.capacity}"
    ).joinToString(" · ")
    Text(metaLine, color = Neutral700, fontSize = 13.sp, lineHeight = 17.sp)

    if (item.moved) {
        // Reason is trimmed and dropped when empty, so a blank reason never leaves a bare
        // "Причина:".
        Text(
            "Перенесена с ${item.movedFromLabel ?: "другого времени"}." +
                item.moveReason?.trim().orEmpty().takeIf { it.isNotEmpty() }
                    ?.let { " Причина: $it" }.orEmpty(),
            modifier = Modifier.padding(top = 4.dp),
            color = Cyan700,
            fontSize = 13.sp,
            lineHeight = 17.sp,
            fontStyle = FontStyle.Italic
        )
    }
    if (item.canceled) {
        Text(
            "Отменена." + item.cancelReason?.trim().orEmpty().takeIf { it.isNotEmpty() }
                ?.let { " Причина: $it" }.orEmpty(),
            modifier = Modifier.padding(top = 4.dp),
            color = Magenta700,
            fontSize = 13.sp,
            lineHeight = 17.sp,
            fontStyle = FontStyle.Italic
        )
    }
}

@Composable
private fun SpotAway(away: PoolWeekMovedAway) {
    Text(
        away.groupName,
        color = Neutral600,
        style = MaterialTheme.typography.titleSmall,
        textDecoration = TextDecoration.LineThrough
    )
    Text(
        "Здесь была — перенесена на ${away.movedToLabel ?: "другое время"}." +
            away.moveReason?.trim().orEmpty().takeIf { it.isNotEmpty() }
                ?.let { " Причина: $it" }.orEmpty(),
        modifier = Modifier.padding(top = 2.dp),
        color = Neutral700,
        fontSize = 13.sp,
        lineHeight = 17.sp,
        fontStyle = FontStyle.Italic
    )
    // Here cancellation is read from the status string "canceled", not from a flag.
    if (away.status == "canceled") {
        Text(
            "После переноса отменена." +
                away.cancelReason?.trim().orEmpty().takeIf { it.isNotEmpty() }
                    ?.let { " Причина: $it" }.orEmpty(),
            color = Magenta700,
            fontSize = 13.sp,
            lineHeight = 17.sp,
            fontStyle = FontStyle.Italic
        )
    }
    // Unlike SpotItem, a missing coach shows nothing instead of a placeholder.
    away.coachName?.takeIf { it.isNotBlank() }?.let {
        Text(it, color = Neutral700, fontSize = 13.sp, lineHeight = 17.sp)
    }
}
