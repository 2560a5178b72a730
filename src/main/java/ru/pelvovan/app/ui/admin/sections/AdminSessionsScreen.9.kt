package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.openUrl
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Neutral600
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolSegment
import ru.pelvovan.app.core.design.formatPhone
import ru.pelvovan.app.core.design.poolBlock
import ru.pelvovan.app.data.remote.RosterEntry
import ru.pelvovan.app.resources.Res
import ru.pelvovan.app.resources.ic_phone
import ru.pelvovan.app.ui.coach.warnedAbsence

// One athlete's roster line: name, metadata, mark, awards and coach comment.
@Composable
private fun RosterRow(
    entry: RosterEntry,
    sessionCanceled: Boolean,
    model: SessionsViewModel,
    onComment: () -> Unit,
    onSkill: () -> Unit,
    onUnmark: () -> Unit,
    onCameAnyway: () -> Unit,
) {
    // Late counts as present. A cancellation shows as absent only when it was warned. Any other or
    // unknown status leaves the row unmarked.
    val mark = when (entry.status) {
        "attended" -> Mark.Was
        "late" -> Mark.Was
        "canceled" -> if (entry.warnedAt != null) Mark.Not else null
        "missed" -> Mark.Not
        else -> null
    }
    // A blank phone counts as no phone, which hides both the number line and the call button.
    val phone = entry.contactPhone?.takeIf { it.isNotBlank() }
    // Only attended or late athletes can receive awards.
    val showAttendanceRefIf = entry.status == "attended" || entry.status == "late"
    Column(
        modifier = Modifier.fillMaxWidth().poolBlock(),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(entry.name, color = Ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, lineHeight = 21.sp)
                val meta = rosterMeta(entry)
                if (meta.isNotEmpty()) {
                    Text(
                        text = buildAnnotatedString {
                            meta.forEachIndexed { index, (text, color) ->
                                if (index > 0) {
                                    // The separator has its own colour so it doesn't take the
                                    // colour of the item next to it.
                                    withStyle(SpanStyle(color = Neutral700)) { append(" · ") }
                                }
                                withStyle(SpanStyle(color = color)) { append(text) }
                            }
                        },
                        fontSize = 13.sp,
                        fontStyle = FontStyle.Italic,
                        lineHeight = 17.sp,
                    )
                }
                phone?.let { raw ->
                    Text(formatPhone(raw), color = Neutral600, fontSize = 13.sp, lineHeight = 17.sp)
                }
            }
            if (!sessionCanceled) {
                Spacer(Modifier.width(10.dp))
                PoolSegment(
                    options = Mark.entries.toList(),
                    selected = mark,
                    label = { it.title },
                    onSelect = { chosen ->
                        when {
                            // Tapping the selected mark clears it. When nothing is marked, mark is
                            // null and no chosen option equals it, so this branch can't fire.
                            chosen == mark -> onUnmark()
                            // marking Was on a warned absence means the athlete came anyway
                            chosen == Mark.Was && warnedAbsence(entry) -> onCameAnyway()
                            else -> model.mark(
                                entry.athleteId,
                                if (chosen == Mark.Was) "attended" else "missed",
                            )
                        }
                    },
                )
            }
        }
        // When the session is canceled and there is no phone, nothing would go in this row, so it
        // is skipped along with its top padding.
        if (!sessionCanceled || phone != null) {
            FlowRow(
                modifier = Modifier.padding(top = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                if (showAttendanceRefIf && !sessionCanceled) {
                    // Cloud awards are keyed by kind, others by reason, then tier, then kind. If
                    // two awards share a key, associateBy keeps the last one, so only that one can
                    // be removed from its button.
                    val given = entry.awards.associateBy { award ->
                        if (award.kind == "cloud") "cloud" else (award.reason ?: award.tier ?: award.kind)
                    }
                    AwardButton("Медаль", given["attendance"], { model.removeAward(it) }, { rosterRowAttendanceAction(model, entry) })
                    AwardButton("За дисциплину", given["discipline"], { model.removeAward(it) }, { rosterRowDisciplineAction(model, entry) })
                    AwardButton("За старание", given["effort"], { model.removeAward(it) }, { rosterRowEffortAction(model, entry) })
                    AwardButton("За новый навык", given["progress"], { model.removeAward(it) }, onSkill)
                    AwardButton("Замечание", given["cloud"], { model.removeAward(it) }, { rosterRowCloudAction(model, entry) })
                }
                if (!sessionCanceled) {
                    val hasComment = !entry.coachComment.isNullOrBlank()
                    PoolButton(
                        text = if (hasComment) "Комментарий" else "+ комментарий",
                        onClick = onComment,
                        variant = PoolButtonVariant.Ghost,
                        compact = true,
                    )
                }
                phone?.let { raw ->
                    PoolButton(
                        "Позвонить",
                        onClick = {
                            val digits = raw.filter { it.isDigit() }
                            openUrl("tel:+$digits")
                        },
                        variant = PoolButtonVariant.Ghost,
                        compact = true,
                        leadingIcon = Res.drawable.ic_phone,
                    )
                }
            }
        }
        // This uses the same conditions as the award buttons, so the hint appears only while the
        // cloud button that removes it is visible.
        if (showAttendanceRefIf && !sessionCanceled && entry.awards.any { it.kind == "cloud" }) {
            Text(
                "Замечание — не награда: родителю ушло уведомление. Нажмите ещё раз, чтобы снять.",
                modifier = Modifier.padding(top = 4.dp),
                color = Neutral700,
                fontSize = 12.5.sp,
                lineHeight = 17.sp,
            )
        }
        // This uses the same blank check as the button label, so the label says "Комментарий"
        // exactly when this line is shown.
        entry.coachComment?.takeIf { it.isNotBlank() }?.let { comment ->
            Text(
                "Комментарий тренера: $comment",
                modifier = Modifier.padding(top = 6.dp),
                color = Neutral700,
                fontSize = 13.sp,
                lineHeight = 18.sp,
            )
        }
    }
}
