package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TimeInput
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.asText
import ru.pelvovan.app.core.design.formatTime
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.rememberTimeChoice
import ru.pelvovan.app.data.remote.RosterEntry
import ru.pelvovan.app.data.remote.Session
import ru.pelvovan.app.data.remote.poolInstant
import ru.pelvovan.app.ui.coach.isAhead

@Composable
private fun CommentDialog(entry: RosterEntry, viewModel: SessionsViewModel, onClose: () -> Unit) {
    // Captured once when the dialog opens, so the hint below keeps reflecting the comment that
    // existed before editing. Only the first award with reason "note" is read; no such award gives
    // an empty string.
    val existing = remember {
        entry.awards.firstOrNull { it.reason == "note" }?.note.orEmpty()
    }
    // Starts from the saved comment, so confirming without edits resends the same text. An emptied
    // field is still passed to saveComment.
    var text by remember { mutableStateOf(existing) }
    PoolDialog(
        title = "Комментарий: ${entry.name}",
        onDismiss = onClose,
        confirm = {
            PoolButton("Отмена", onClose, variant = PoolButtonVariant.Secondary)
            PoolButton("Сохранить", { viewModel.saveComment(entry, text); onClose() })
        },
    ) {
        Text(
            "Комментарий про этого ребёнка: родитель получит уведомление и увидит его в кабинете. Отметку «был / не был» он не меняет.",
            fontSize = 14.sp, color = Neutral700, lineHeight = 19.sp,
        )
        Spacer(Modifier.height(10.dp))
        PoolField(
            text, { text = it }, label = "Что сказать родителю", placeholder = "Например: отлично плыл на спине",
            singleLine = false, minLines = 2,
        )
        // Подсказка нужна, только если комментарий уже был.
        if (existing.isNotEmpty()) {
            Spacer(Modifier.height(8.dp))
            Text(
                "Пустое поле сотрёт комментарий — родителю об этом не сообщат.",
                fontSize = 13.sp, color = Neutral700, lineHeight = 18.sp,
            )
        }
    }
}

/**
 * Диалог «Новый навык»: выдаёт медаль с reason = "progress",
 * а сам навык уходит в заметку награды.
 */
@Composable
private fun SkillDialog(entry: RosterEntry, viewModel: SessionsViewModel, onClose: () -> Unit) {
    // Prefilled from the first "progress" award's note, so reopening the dialog shows the last
    // recorded skill.
    var skill by remember {
        mutableStateOf(entry.awards.firstOrNull { it.reason == "progress" }?.note.orEmpty())
    }
    PoolDialog(
        title = "Новый навык: ${entry.name}",
        onDismiss = onClose,
        confirm = {
            PoolButton("Отмена", onClose, variant = PoolButtonVariant.Secondary)
            PoolButton(
                "Выдать медаль",
                {
                    // Runs only while the field has non-blank text, so the note is never empty;
                    // surrounding spaces are trimmed.
                    viewModel.giveAward(entry.athleteId, "medal", "progress", note = skill.trim())
                    onClose()
                },
                enabled = skill.isNotBlank(),
            )
        },
    ) {
        Text(
            "Что освоил? Родитель увидит это в кабинете как награду.",
            fontSize = 14.sp, color = Neutral700, lineHeight = 19.sp,
        )
        Spacer(Modifier.height(10.dp))
        PoolField(skill, { skill = it }, label = "Какой навык", placeholder = "прыжок с тумбы")
    }
}

/**
 * Диалог «Перенести тренировку»: новый день и время начала.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun MoveSessionDialog(session: Session, viewModel: SessionsViewModel, onClose: () -> Unit) {
    // First ten characters of the stored date, matching the ГГГГ-ММ-ДД form of the date field.
    var date by remember { mutableStateOf(session.date.take(10)) }
    val time = rememberTimeChoice(formatTime(session.startsAt), "16:15")
    var note by remember { mutableStateOf("") }
    // Переносить можно только на время, которое ещё не наступило.
    val ahead = isAhead(poolInstant(date, time.asText()))

    PoolDialog(
        title = "Перенести тренировку",
        onDismiss = onClose,
        confirm = {
            PoolButton("Отмена", onClose, variant = PoolButtonVariant.Secondary)
            PoolButton(
                "Перенести",
                {
                    // Reachable only while ahead is true. The date goes as typed; only the note is
                    // trimmed.
                    viewModel.moveSession(date, time.asText(), note.trim())
                    onClose()
                },
                enabled = ahead,
            )
        },
    ) {
        Text(
            "Сейчас: ${session.date.take(10)}, ${formatTime(session.startsAt)}",
            fontSize = 14.sp, color = Neutral700, lineHeight = 19.sp,
        )
        Spacer(Modifier.height(10.dp))
        PoolField(date, { date = it }, label = "Дата", placeholder = "ГГГГ-ММ-ДД")
        Spacer(Modifier.height(10.dp))
        TimeInput(state = time)
        PoolField(note, { note = it }, label = "Комментарий")
        // Same condition that disables the confirm button, so the user sees why it is inactive.
        if (!ahead) {
            Spacer(Modifier.height(8.dp))
            Text("Это время уже прошло.", fontSize = 13.sp, color = Neutral700, lineHeight = 18.sp)
        }
    }
}
