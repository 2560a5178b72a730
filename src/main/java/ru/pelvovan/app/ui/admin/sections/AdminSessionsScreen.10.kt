package ru.pelvovan.app.ui.admin.sections

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.admissionIssue
import ru.pelvovan.app.core.design.Cyan700
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.core.design.Magenta700
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.today
import ru.pelvovan.app.data.remote.AwardGiven
import ru.pelvovan.app.data.remote.RosterEntry

private val GUEST_KINDS = setOf("makeup", "single", "trial")

private fun SessionsViewModel.rosterRowMedalAttendance(entry: RosterEntry) =
    giveAward(entry.athleteId, "medal", "attendance")

private fun SessionsViewModel.rosterRowMedalDiscipline(entry: RosterEntry) =
    giveAward(entry.athleteId, "medal", "discipline")

private fun SessionsViewModel.rosterRowMedalEffort(entry: RosterEntry) =
    giveAward(entry.athleteId, "medal", "effort")

private fun SessionsViewModel.rosterRowCloud(entry: RosterEntry) =
    giveAward(entry.athleteId, "cloud")

@Composable
private fun AwardButton(
    title: String,
    award: AwardGiven?,
    onRemove: (AwardGiven) -> Unit,
    onGive: () -> Unit,
) {
    // A filled button means the award is already given, so a tap removes it instead of giving
    // another.
    PoolButton(
        title = title,
        onClick = {
            if (award != null) onRemove(award) else onGive()
        },
        variant = if (award != null) PoolButtonVariant.Primary else PoolButtonVariant.Secondary,
        fullWidth = true,
    )
}

/** Статусные бейджи строки спортсмена. */
private fun rosterMeta(entry: RosterEntry): List<Pair<String, Color>> = buildList {
    // Уход из группы отмечается только у постоянных участников, не у гостей.
    if (entry.leftGroup && entry.kind !in GUEST_KINDS) {
        // A blank leaving date falls back to the text without a date.
        val note = entry.leftOn?.takeIf { it.isNotBlank() }
            ?.let { "ушёл из группы ${formatDate(it)}" } ?: "ушёл из группы"
        add(note to Neutral700)
    }
    when (entry.kind) {
        "makeup" -> add(
            listOfNotNull("восстанавливает тренировку", entry.homeGroup)
                .joinToString(" · ") to Cyan700,
        )
        "single" -> add("разовая" to Cyan700)
        "trial" -> add("пробная" to Cyan700)
    }
    // Badge order: leaving the group, then kind, then warning, then admission issue.
    warnNote(entry)?.let { add(it) }
    admissionIssue(entry.certValidTo, today(), entry.certRequired, entry.cleared, entry.healthStatus)
        ?.let { add(it to Magenta700) }
}

/** Предупреждение о пропуске или опоздании: текст и тон бейджа по статусу записи. */
private fun warnNote(entry: RosterEntry): Pair<String, Color>? {
    // No warning timestamp means no badge, even if late minutes or a reason are set.
    val warnedAt = entry.warnedAt ?: return null
    val minutes = entry.lateMinutes?.takeIf { it > 0 }
    val cancel = entry.status == "canceled"
    // Cancellation wins over minutes: canceled with lateMinutes 10 shows "не придёт". Zero or
    // negative minutes count as unknown. Any status other than booked or canceled, with no
    // minutes, also reads as "не придёт".
    val head = when {
        cancel -> "не придёт"
        minutes != null -> "опоздает на $minutes мин"
        entry.status == "booked" -> "опоздает"
        else -> "не придёт"
    }
    val reason = entry.warnReason?.trim()?.takeIf { it.isNotEmpty() }
    // The reason is appended after " — " only when it is not blank once trimmed.
    val text = listOfNotNull(head, reason).joinToString(" — ")
    val tone = when (entry.status) {
        "canceled" -> Magenta700
        "booked" -> Cyan700
        else -> Neutral700
    }
    return text to tone
}

// ── диалог комментария ───────────────────────────────────────────────────────

@Composable
private fun CommentDialog(entry: RosterEntry, model: SessionsViewModel, onClose: () -> Unit) {
    // Both sides are trimmed, so a whitespace-only edit leaves Save disabled. Clearing a saved
    // comment turns the button into "Стереть" and saves an empty string.
    val saved = (entry.coachComment ?: "").trim()
    val text = remember { androidx.compose.runtime.mutableStateOf(entry.coachComment ?: "") }
    val current = text.value.trim()
    PoolDialog(
        title = entry.name,
        onDismiss = onClose,
        actions = {
            PoolButton("Отмена", onClose, variant = PoolButtonVariant.Secondary)
            PoolButton(
                if (current.isEmpty() && saved.isNotEmpty()) "Стереть" else "Сохранить",
                { model.saveComment(entry.athleteId, current); onClose() },
                enabled = current != saved,
            )
        },
    ) {
        PoolTextArea(
            value = text.value,
            onValueChange = { if (it.length <= COMMENT_MAX) text.value = it },
            placeholder = "Как день прошёл",
            maxLength = COMMENT_MAX,
        )
    }
}
