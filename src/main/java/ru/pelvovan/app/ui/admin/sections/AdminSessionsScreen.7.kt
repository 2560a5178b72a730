package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.ProgressBar3
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.Cyan700
import ru.pelvovan.app.core.design.formatDayTime
import ru.pelvovan.app.core.design.formatTime
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Magenta700
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.PoolScreenPadding
import ru.pelvovan.app.data.remote.Session

/**
 * Header item of the session roster: title, cancel/move/substitution notes,
 * attendance summary, progress bar and the row of actions.
 */
@Composable
private fun LazyItemScope.sessionRosterItem(
    total: Int,
    attended: Int,
    session: Session,
    model: SessionsViewModel,
    isCancelled: Boolean,
    isUpcoming: Boolean,
    present: Int,
    absent: Int,
    firstState: MutableState<*>,
    secondState: MutableState<*>,
    thirdState: MutableState<*>,
) {
    Column(modifier = Modifier.padding(horizontal = PoolScreenPadding)) {
        // Lane is left out when null; a null or blank coach becomes the "тренер не назначен"
        // placeholder; parts are joined with " · ".
        val subtitle = listOfNotNull(
            dayTitle(session.date) + ", " + formatTime(session.startsAt),
            session.coachName?.takeIf { !it.isBlank() } ?: "тренер не назначен",
            session.lane?.let { "дорожка $it" },
        ).joinToString(" · ")
        // Keyed on model so the same bound reference is reused across recompositions instead of a
        // new one being made each time.
        val onBack = remember(model) { model::closeRoster }
        ScreenHeader(session.groupName, subtitle, onBack)

        if (isCancelled) {
            // A null, empty or whitespace-only reason adds no "Причина" clause; a given reason is
            // trimmed first.
            val reason = session.cancelReason?.trim()?.takeIf { it.isNotEmpty() }?.let { " Причина: $it." } ?: ""
            // Past cancelled sessions also get a note that they can no longer be restored to the
            // schedule.
            Text(
                text = "Тренировка отменена, родители уведомлены." + reason +
                    (if (isUpcoming) "" else " Тренировка уже прошла — вернуть её в расписание нельзя."),
                modifier = Modifier.padding(bottom = 8.dp),
                color = Magenta700,
                fontSize = 14.sp,
                lineHeight = 19.sp,
            )
        }

        // A blank movedFrom is treated like null, so no move note is shown.
        session.movedFrom?.takeIf { !it.isBlank() }?.let { movedFrom ->
            val reason = session.moveReason?.trim()?.takeIf { it.isNotEmpty() }?.let { ". Причина: $it" } ?: ""
            Text(
                text = "Перенесена с " + formatDayTime(movedFrom) + reason,
                modifier = Modifier.padding(bottom = 6.dp),
                color = Cyan700,
                fontSize = 13.5.sp,
                fontStyle = FontStyle.Italic,
                lineHeight = 18.sp,
            )
        }

        // Same rule as the move note: a blank substitutedFrom shows nothing.
        session.substitutedFrom?.takeIf { !it.isBlank() }?.let { substitutedFrom ->
            Text(
                text = "Подмена: тренировку ведут вместо " + substitutedFrom,
                modifier = Modifier.padding(bottom = 6.dp),
                color = Cyan700,
                fontSize = 13.5.sp,
                fontStyle = FontStyle.Italic,
                lineHeight = 18.sp,
            )
        }

        Text(
            text = "Отмечено $attended из $total",
            color = Ink,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 21.sp,
        )
        // Here total is compared with session.capacity, not with attendance.
        Text(
            text = listOfNotNull(
                "было $present",
                "не были $absent",
                "мест $total из ${session.capacity}",
            ).joinToString(" · "),
            modifier = Modifier.padding(bottom = 10.dp),
            color = Neutral700,
            fontSize = 13.5.sp,
            lineHeight = 18.sp,
        )
    }

    // Guards the empty roster, where 0f / 0 would give NaN; otherwise the bar shows the marked
    // share, for example 3 of 4 marked gives 0.75.
    ProgressBar3(
        if (total == 0) 0f else attended.toFloat() / total,
        Modifier.padding(horizontal = PoolScreenPadding),
    )

    FlowRow(
        modifier = Modifier.padding(horizontal = PoolScreenPadding, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        sessionRosterFlowContent(isCancelled, isUpcoming, model, firstState, secondState, thirdState)
    }
}
