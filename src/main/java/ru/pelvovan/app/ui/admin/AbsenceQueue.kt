/*
 * Renders the admin queue row for "child not attending" requests, along with two dialogs: one
 * writes to the family and one answers the coach. AbsenceQueueRow reads request.absence and shows
 * who reported, the reason, the groups, the current state, the parent contact and the notes. Each
 * of its answer buttons hands onAnswer an AbsenceAnswerAsk that carries one outcome string.
 * AbsenceAnswerDialog picks its title, hint, button label and whether text is required from those
 * same strings ("transferred", "will_attend", "note", "seen", "closed"), so a new outcome must be
 * added in both places. AbsenceWriteDialog starts from absenceFamilyDraft, and the two archive
 * helpers turn a processed request into a short status and note.
 */
package ru.pelvovan.app.ui.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.openUrl
import ru.pelvovan.app.core.design.Cyan700
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Magenta700
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.RowStatus
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.core.design.formatPhone
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.poolBlock
import ru.pelvovan.app.data.remote.AbsenceQueueInfo
import ru.pelvovan.app.data.remote.PoolRequest
import ru.pelvovan.app.resources.Res
import ru.pelvovan.app.resources.ic_phone

/** Тип заявки «ребёнок не ходит». */
internal const val ABSENCE_KIND = "absence"

/** Первая буква — заглавная. */
private fun capital(s: String) = s.replaceFirstChar { it.uppercase() }

/** Короткий статус архивной заявки-отсутствия: «принято» / «разобрано» / ... */
internal fun absenceArchiveStatus(request: PoolRequest): String =
    request.absence?.outcomeTitle?.replaceFirstChar { it.lowercase() } ?: "разобрано"

/** Пояснение для архивных строк: ответ из заявки без служебной приставки,
 *  а при его отсутствии — reviewNote заявки. */
internal fun absenceArchiveNote(request: PoolRequest): String? {
    // A null, empty or whitespace-only answer makes the function return the request's reviewNote,
    // which itself may be null.
    val raw = request.absence?.answer?.trim()?.takeIf { it.isNotEmpty() }
        ?: return request.reviewNote
    // The marker is matched case-sensitively and only at its first occurrence, so a capitalised
    // "Ответ администратора:" is not stripped.
    val marker = "ответ администратора:"
    val idx = raw.indexOf(marker)
    // Only the text after the marker is kept: "Принято. ответ администратора: перезвоним" gives
    // "перезвоним". A marker with nothing after it gives null rather than the whole answer, and an
    // answer without the marker is returned whole, trimmed.
    return if (idx >= 0) raw.substring(idx + marker.length).trim().ifEmpty { null } else raw
}

/** Строка очереди «ребёнок не ходит»: кто сообщил, основание, группы,
 *  контакт семьи и кнопки ответа тренеру. */
@Composable
fun AbsenceQueueRow(
    request: PoolRequest,
    onAnswer: (AbsenceAnswerAsk) -> Unit,
    onWrite: ((PoolRequest) -> Unit)? = null,
) {
    // Missing absence info falls back to defaults so the row still renders. The checks below still
    // test request.absence itself to tell "no info" apart from real state.
    val ab = request.absence ?: AbsenceQueueInfo()
    // A blank phone counts as absent here, which hides both the phone part of the parent line and
    // the call button.
    val parentPhone = ab.parentPhone?.takeIf { it.isNotBlank() }
    Row(
        Modifier.fillMaxWidth().poolBlock(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Точка статуса: 9dp, статус Wait.
        Box(
            Modifier
                .padding(top = 8.dp)
                .size(9.dp)
                .clip(CircleShape)
                .background(RowStatus.Wait.Ink),
        )
        // The status dot is nudged down 8dp so it lines up with the first text line; weight(1f)
        // gives the text column all the width left after the dot.
        Spacer(Modifier.width(11.dp))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(request.who + " · не ходит", style = MaterialTheme.typography.titleMedium)
            // A null role is treated as coach; any other non-null role except "coach" is shown as
            // recorded by an administrator.
            val reporter = if (ab.reporterRole != null && ab.reporterRole != "coach") {
                "Записал администратор"
            } else {
                "Сообщил тренер"
            }
            // The coach name and the formatted creation date are appended only when present, so
            // the line can be just "Сообщил тренер".
            Text(
                reporter + (ab.coachName?.takeIf { it.isNotBlank() }?.let { " $it" } ?: "") +
                    (request.createdAt?.let { ", ${formatDate(it)}" } ?: ""),
                color = Cyan700,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 17.sp,
            )
            // A blank reason is skipped. The groups line below prefers groupsNow and falls back to
            // the groups at submission; if both are empty, it is omitted.
            ab.reason?.takeIf { it.isNotBlank() }?.let {
                Text(capital(it), color = Neutral700,
                    fontSize = 14.sp, lineHeight = 19.sp)
            }
            (ab.groupsNow.ifEmpty { ab.groups }).takeIf { it.isNotEmpty() }?.let { gs ->
                Text(
                    gs.joinToString(", ") {
                        "«${it.name}»" + (it.coachName?.takeIf { n -> n.isNotBlank() }?.let { " — $it" }
                            ?: "")
                    },
                    color = Neutral700,
                    fontSize = 13.sp,
                    lineHeight = 17.sp,
                )
            }
            // Текущее состояние, если оно изменилось после подачи заявки.
            if (request.absence != null && ab.reasonNow == null && ab.groupsNow.isEmpty()) {
                // This warning needs real absence info with no current reason and no current
                // groups. The request.absence check keeps the fallback defaults from triggering
                // it.
                Text(
                    "Сейчас ребёнок не в группе — отчислен или в архиве",
                    color = Magenta700,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 17.sp,
                )
            } else if (ab.reasonNow != null && ab.reasonNow != ab.reason) {
                // The current reason appears only when it differs from the submitted one. Because
                // of the else-if, it never shows together with the not-in-group warning.
                Text(
                    "Сейчас: ${ab.reasonNow}",
                    color = Magenta700,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 17.sp,
                )
            }
            // The name and the formatted phone are joined with " · ". Either part may be missing,
            // and the whole line is dropped when both are, e.g. name only gives "Родитель:
            // <name>".
            listOf(ab.parentName?.takeIf { it.isNotBlank() }, parentPhone?.let(::formatPhone))
                .filterNotNull().joinToString(" · ").takeIf { it.isNotBlank() }
                ?.let {
                    Text(
                        "Родитель: $it",
                        color = Neutral700,
                        fontSize = 13.sp,
                        lineHeight = 17.sp,
                    )
                }
            // Комментарий заявки — курсивом в кавычках.
            request.comment?.takeIf { it.isNotBlank() }?.let {
                // A blank comment is skipped entirely, so no empty quotes are shown.
                Text(
                    "«$it»",
                    color = Ink,
                    fontSize = 14.5.sp,
                    fontStyle = FontStyle.Italic,
                    lineHeight = 19.sp,
                )
            }
            // Заметки к заявке: кто и когда сообщил.
            ab.notes.forEach { note ->
                val by = note.byName?.takeIf { it.isNotBlank() } ?: "тренер"
                // A note with text reads "<by>, <date>: «<text>»". Without text it becomes "<by>
                // тоже сообщает, <date>". The author defaults to "тренер" and the date part is
                // dropped when at is null.
                val line = if (!note.text.isNullOrBlank()) {
                    "$by${note.at?.let { ", ${formatDate(it)}" } ?: ""}: «${note.text}»"
                } else {
                    "$by тоже сообщает${note.at?.let { ", ${formatDate(it)}" } ?: ""}"
                }
                Text(
                    line,
                    color = Ink,
                    fontSize = 13.5.sp,
                    fontStyle = FontStyle.Italic,
                    lineHeight = 18.sp,
                )
            }
            // FlowRow wraps the buttons onto extra lines when the row is narrow.
            FlowRow(
                Modifier.padding(top = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Звонок родителю — через tel:-ссылку.
                if (parentPhone != null) {
                    // Everything but digits is stripped and "+" is prefixed, so "+7 900 123-45-67"
                    // opens "tel:+79001234567". The digits themselves are passed through
                    // unchanged.
                    PoolButton(
                        "Позвонить",
                        { openUrl("tel:+" + parentPhone.filter { c -> c.isDigit() }) },
                        PoolButtonVariant.Secondary,
                        compact = true,
                        icon = Res.drawable.ic_phone,
                    )
                }
                // Написать семье — только если известен родитель.
                if (onWrite != null && ab.parentId != null && !ab.parentId.isBlank()) {
                    // This button needs both a caller-supplied onWrite and a non-blank parentId; a
                    // null callback hides it even when the parent is known.
                    PoolButton(
                        "Написать семье", { onWrite(request) }, PoolButtonVariant.Secondary,
                        compact = true,
                    )
                }
                // A non-empty movedTo takes priority over groupsNow: the transfer answer replaces
                // "Будет ходить", and neither button appears when the child is in no current
                // group.
                val movedTo = ab.movedTo
                if (movedTo.isNotEmpty()) {
                    // Several target groups are joined into one string, e.g. "A, B". That string
                    // becomes toGroup, which the answer dialog quotes in its hint.
                    val where = movedTo.joinToString(", ") { it.name }
                    PoolButton(
                        "Переведён в «$where» — ответить",
                        { onAnswer(AbsenceAnswerAsk(request, "transferred", where)) },
                        compact = true,
                    )
                } else if (ab.groupsNow.isNotEmpty()) {
                    // "Будет ходить" is offered only while groupsNow is non-empty.
                    PoolButton(
                        "Будет ходить",
                        { onAnswer(AbsenceAnswerAsk(request, "will_attend")) },
                        compact = true,
                    )
                }
                // The "note", "seen" and "closed" buttons are always shown, whatever the absence
                // state.
                PoolButton("Ответить тренеру",
                    { onAnswer(AbsenceAnswerAsk(request, "note")) },
                    PoolButtonVariant.Secondary,
                    compact = true)
                // Короткий ответ тренеру «принято к сведению».
                PoolButton("Принято",
                    { onAnswer(AbsenceAnswerAsk(request, "seen")) },
                    PoolButtonVariant.Secondary,
                    compact = true)
                // "closed" is the one outcome whose dialog hides the text field, so its send
                // passes an empty string.
                PoolButton("Закрыть",
                    { onAnswer(AbsenceAnswerAsk(request, "closed")) },
                    PoolButtonVariant.Secondary,
                    compact = true)
            }
            // Подсказка: отчисление и перевод — в кабинете администратора.
            Text(
                "Отчислить или перевести — в кабинете администратора: «Заявки» → «Не ходит». " +
                    "После отчисления тренеру ответ уйдёт сам.",
                Modifier.padding(top = 5.dp),
                color = Neutral700,
                fontSize = 12.5.sp,
                lineHeight = 16.sp,
            )
        }
    }
}

/** Черновик письма семье по умолчанию. */
internal fun absenceFamilyDraft(request: PoolRequest): String {
    // The name comes from childFirstName, then athleteName, then the word "ребёнок", with each
    // trimmed and skipped when empty.
    val child = request.absence?.childFirstName?.trim()?.takeIf { it.isNotEmpty() }
        ?: request.athleteName?.trim()?.takeIf { it.isNotEmpty() } ?: "ребёнок"
    return "Здравствуйте! Тренер сообщил, что вы не ходите на тренировки. Будет ли $child посещать занятия?"
}

/** Диалог письма семье: черновик можно поправить перед отправкой. */
@Composable
fun AbsenceWriteDialog(
    request: PoolRequest,
    busy: Boolean,
    error: String?,
    onSend: (String) -> Unit,
    onClose: () -> Unit,
) {
    // Keying remember on request.id resets the draft when the dialog switches to another request.
    // Within one request, edits survive recomposition.
    var text by remember(request.id) { mutableStateOf(absenceFamilyDraft(request)) }
    val who = request.absence?.parentName?.takeIf { it.isNotBlank() }
    // Dismissal is ignored while busy, and Cancel is disabled too, so a send in progress cannot be
    // abandoned. Send needs at least 3 non-space characters and passes the trimmed text.
    PoolDialog(
        title = "Написать семье",
        onDismiss = { if (!busy) onClose() },
        actions = {
            PoolButton("Отмена", onClose, PoolButtonVariant.Secondary, enabled = !busy)
            PoolButton(
                if (busy) "Отправляем…" else "Отправить",
                { onSend(text.trim()) },
                enabled = !busy && text.trim().length >= 3,
            )
        },
    ) {
        Text(request.who, color = Ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, lineHeight = 20.sp)
        Text(
            (who?.let { "Родитель: $it. " } ?: "") +
                "Сообщение уйдёт в переписку с бассейном, ответ семьи придёт в «Чаты». Текст можно поправить.",
            color = Neutral700,
            fontSize = 13.5.sp,
            lineHeight = 18.sp,
        )
        Spacer(Modifier.height(10.dp))
        // Input is cut to 2000 characters on every change, so pasted text longer than that is
        // truncated silently.
        PoolField(
            value = text,
            onValueChange = { text = it.take(2000) },
            label = "Сообщение семье",
            singleLine = false,
            minLines = 3,
        )
        // The send error, when one is passed in, is shown under the field; the dialog never clears
        // it itself.
        error?.let {
            Text(it, Modifier.padding(top = 6.dp), color = Magenta700,
                fontSize = 13.5.sp, lineHeight = 18.sp)
        }
    }
}

/** Диалог с формулировкой итога и ответом тренеру. */
@Composable
fun AbsenceAnswerDialog(
    ask: AbsenceAnswerAsk,
    onSend: (String) -> Unit,
    onClose: () -> Unit,
) {
    // Unlike the family dialog, this state is not keyed, so the text lasts only as long as this
    // dialog stays in composition.
    var text by remember { mutableStateOf("") }
    // Only "note" requires text. For the other outcomes the field is optional, and an empty reply
    // is sent as "".
    val withText = ask.outcome == "note"
    // Для ответа словами нужен текст хотя бы из трёх символов.
    val canSend = !withText || text.trim().length >= 3
    // Any outcome string not listed falls back to the generic title. "seen" and "closed" both
    // label the send button "Закрыть сообщение".
    PoolDialog(
        title = when (ask.outcome) {
            "transferred" -> "Переведён — ответить тренеру"
            "will_attend" -> "Будет ходить — ответить тренеру"
            "seen" -> "Принято — закрыть сообщение"
            "closed" -> "Закрыть сообщение"
            else -> "Ответить тренеру"
        },
        onDismiss = onClose,
        actions = {
            PoolButton("Отмена", onClose, PoolButtonVariant.Secondary)
            PoolButton(
                if (ask.outcome == "closed" || ask.outcome == "seen")
                    "Закрыть сообщение" else "Ответить",
                { onSend(text.trim()) },
                enabled = canSend,
            )
        },
    ) {
        // The hint text explains to the admin what the coach will receive for each outcome. For
        // "transferred", a null toGroup leaves empty quotes.
        Text(ask.request.who, color = Ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, lineHeight = 20.sp)
        Text(
            when (ask.outcome) {
                "transferred" -> "Тренер получит ответ «переведён в группу «${ask.toGroup ?: ""}»»."
                "will_attend" -> "Тренер получит ответ «будет ходить», строка ребёнка в «На обзвон» станет разобранной."
                "seen" -> "Сообщение закроется, тренер получит короткий ответ «принято к сведению». Ребёнок останется в «На обзвон», пока с семьёй не поговорят."
                "closed" -> "Сообщение закроется, тренеру ничего не уйдёт. Ребёнок останется в «На обзвон», пока с семьёй не поговорят."
                else -> "Ответ словами — например «не дозвонились, пробуем ещё». Строка в «На обзвон» останется."
            },
            color = Neutral700,
            fontSize = 13.5.sp,
            lineHeight = 18.sp,
        )
        // Hiding the field for "closed" means text stays "", which matches the hint that nothing
        // is sent to the coach.
        if (ask.outcome != "closed") {
            Spacer(Modifier.height(10.dp))
            // Replies are cut to 500 characters on every change, a tighter limit than the 2000 for
            // family messages.
            PoolField(
                value = text,
                onValueChange = { text = it.take(500) },
                label = if (withText) "Ответ тренеру" else "Пара слов тренеру — необязательно",
                placeholder = if (withText) "например: не дозвонились, пробуем ещё"
                    else "например: с понедельника придут",
                singleLine = false,
                minLines = 3,
            )
        }
    }
}
