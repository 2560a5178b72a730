/*
 * Shows the dialog in which a coach moves a child into another of their own active groups, and
 * turns the server's refusal text into an outcome that is shown inside the dialog. MoveChildDialog
 * reads the coach state from CoachViewModel and asks moveTargets for a fresh list of candidates.
 * It calls moveChild with the chosen group. An Age refusal offers a retry with ignoreAge set, and
 * a Full refusal hands the chosen group to onCapacity. moveOutcome classifies refusals, movedWords
 * phrases the success summary by the number of notified parents, and MoveTargetRow draws each
 * candidate.
 */
package ru.pelvovan.app.ui.coach

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.RowStatus
import ru.pelvovan.app.core.design.Tag
import ru.pelvovan.app.core.design.Cyan100
import ru.pelvovan.app.core.design.Cyan700
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Magenta700
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.PoolCornerSmall
import ru.pelvovan.app.data.remote.Group
import ru.pelvovan.app.data.remote.GroupMember
import ru.pelvovan.app.ui.admin.scheduleLine

/** Переезд ребёнка в другую свою группу — тексты сообщений. */
internal const val MOVE_UNSUPPORTED =
    "Этот сервер ещё не умеет переводить детей тренером — ребёнок остался в прежней группе." +
        " Перевести его может администратор."
internal const val MOVE_STALE = "уже не числится"

/** Разобрать сообщение сервера об отказе в исход перевода. */
internal fun moveOutcome(why: String): MoveOutcome = when {
    // A blank reason is checked first, so an empty server text becomes a generic "try again"
    // message instead of an empty Failed.
    why.isBlank() -> MoveOutcome.Failed("Не получилось перевести. Попробуйте ещё раз.")
    // An exact "Не найдено" or an English "Cannot …" prefix is read as the server not supporting a
    // coach-side move and is replaced with MOVE_UNSUPPORTED. The substring checks below run in
    // order, so a text containing both "нет свободных мест" and "вопреки возрасту" yields Full.
    why == "Не найдено" || why.startsWith("Cannot ") -> MoveOutcome.Failed(MOVE_UNSUPPORTED)
    "нет свободных мест" in why -> MoveOutcome.Full(why)
    "вопреки возрасту" in why -> MoveOutcome.Age(why)
    else -> MoveOutcome.Failed(why)
}

/** Сводка по итогу перевода с учётом числа уведомлённых родителей. */
internal fun movedWords(name: String, group: String, notified: Int): String = when {
    // Zero or a negative count tells the coach to inform the parent themselves. Exactly 1 uses the
    // singular "родителю", and 2 or more use the plural "родителям".
    notified <= 0 ->
        "$name теперь в «$group». Уведомление родителю не ушло — сообщите сами"
    notified == 1 ->
        "$name теперь в «$group» — родителю отправлено уведомление"
    else ->
        "$name теперь в «$group» — родителям отправлено уведомление"
}

/**
 * Перевод ребёнка в другую группу тренера — только среди его собственных групп.
 * Подходящие по возрасту — наверх. Свежий список кандидатов — из moveTargets,
 * пока он не пришёл — локальные «Мои группы».
 */
@Composable
internal fun MoveChildDialog(
    member: GroupMember,
    from: Group,
    viewModel: CoachViewModel,
    onCapacity: (Group) -> Unit,
    onClose: () -> Unit,
) {
    // Recomposes whenever the view model state changes, which also re-keys the LaunchedEffect
    // below through coach.myGroups.
    val coach by viewModel.state.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    // Holds the id of the selected group, or null; the group object itself is resolved later from
    // options.
    var choosing by remember { mutableStateOf<String?>(null) }
    // True only while moveChild is running; it disables the buttons, the rows and dismissal.
    var busy by remember { mutableStateOf(false) }
    // Holds the last outcome that was not Done, and it decides which action button and message are
    // shown.
    var refusal by remember { mutableStateOf<MoveOutcome?>(null) }

    // Кандидаты — только активные группы самого тренера, кроме текущей.
    // Полная группа не исключается: её помечаем и ведём на «Наполняемость».
    var fresh by remember { mutableStateOf<List<Group>?>(null) }
    // Re-fetches when the child or the coach's own group list changes. On failure fresh keeps its
    // previous value, which starts as null, so the local list stays in use.
    LaunchedEffect(member.id, coach.myGroups) {
        viewModel.moveTargets(member.birthYear).onSuccess { fresh = it }
    }
    // Свежий список с сервера берётся как есть; пока он не пришёл —
    // локальный срез своих групп.
    val myId = coach.myId
    // The same filter is applied to both sources. sortedByDescending is stable, so fits=true
    // groups come first and the rest keep their order: [A null, B true, C false] becomes [B, A,
    // C].
    val options = (fresh ?: coach.myGroups)
        .filter { it.active && it.coachId == myId && it.id != from.id }
        // Сначала подходящие по возрасту.
        .sortedByDescending { it.fits == true }
    // Recomputed on each composition, so if a refreshed list drops the selected group, chosen
    // becomes null and the "Перевести" button is disabled.
    val chosen = options.firstOrNull { it.id == choosing }

    // Does nothing without a chosen group. It clears the old refusal before launching, resets busy
    // once moveChild returns, closes the dialog on Done and stores any other outcome. The launch
    // uses the composition's scope, so it is cancelled if the dialog leaves composition.
    fun move(ignoreAge: Boolean) {
        val target = chosen ?: return
        busy = true
        refusal = null
        scope.launch {
            val out = viewModel.moveChild(member, from, target, ignoreAge)
            busy = false
            when (out) {
                is MoveOutcome.Done -> onClose()
                else -> refusal = out
            }
        }
    }

    // Outside taps are ignored while busy; the Cancel button is disabled then as well.
    PoolDialog(
        title = "Перевести в другую группу",
        onDismiss = { if (!busy) onClose() },
        actions = {
            PoolButton(
                text = "Отмена",
                onClick = onClose,
                variant = PoolButtonVariant.Secondary,
                enabled = !busy,
            )
            when {
                // «Всё равно перевести» — повтор с ignoreAge для выбранной группы.
                refusal is MoveOutcome.Age && chosen != null -> {
                    // Repeats the move to the currently chosen group with ignoreAge = true.
                    PoolButton(
                        text = "Всё равно перевести",
                        onClick = { move(true) },
                        enabled = !busy,
                    )
                }
                // Полную группу ведём на экран наполняемости.
                refusal is MoveOutcome.Full && chosen != null -> {
                    // Clears the refusal before passing the chosen group on; closing the dialog is
                    // left to onCapacity's caller.
                    PoolButton(
                        text = "Наполняемость",
                        onClick = { refusal = null; onCapacity(chosen) },
                        enabled = !busy,
                    )
                }
                else -> PoolButton(
                    text = "Перевести",
                    onClick = { move(false) },
                    enabled = chosen != null && !busy,
                )
            }
        },
    ) {
        Text(
            text = member.fullName,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            color = Ink,
            lineHeight = 20.sp,
        )
        // The birth year part is optional. For year 2015 and group X this gives "2015 г. р. ·
        // сейчас в «X»", and with no year only "сейчас в «X»".
        val yearPart = member.birthYear?.let { "$it г. р." }
        val fromLine = listOfNotNull(yearPart, "сейчас в «${from.name}»").joinToString(" · ")
        Text(fromLine, fontSize = 13.5.sp, color = Neutral700, lineHeight = 18.sp)
        Spacer(Modifier.height(8.dp))
        Text(
            "С сегодняшнего дня ребёнок занимается в новой группе: будущие тренировки " +
                "переедут за ним, родителям придёт уведомление с новым расписанием.",
            fontSize = 13.sp,
            color = Neutral700,
            lineHeight = 17.sp,
        )
        // В группы другого тренера переводит только администратор.
        Text(
            "В группу другого тренера перевести можно только через администратора.",
            fontSize = 13.sp,
            color = Neutral700,
            lineHeight = 17.sp,
        )
        Spacer(Modifier.height(10.dp))
        // The candidate list is capped at 320 dp and scrolls beyond that.
        Column(
            modifier = Modifier
                .heightIn(max = 320.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // With no candidates this hint is shown, and the loop below draws nothing.
            if (options.isEmpty()) {
                Text(
                    "Других своих групп нет — группы назначает администратор.",
                    fontSize = 14.sp,
                    color = Ink,
                    lineHeight = 19.sp,
                )
            }
            // Picking a row also clears the refusal, so the action button returns to "Перевести"
            // for the new choice.
            options.forEach { g ->
                MoveTargetRow(
                    group = g,
                    birthYear = member.birthYear,
                    picked = g.id == choosing,
                    enabled = !busy,
                    onPick = { choosing = g.id; refusal = null },
                )
            }
        }
        // The spinner row is shown only while moveChild is in progress.
        if (busy) {
            Row(
                modifier = Modifier.padding(top = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    color = Cyan700,
                    strokeWidth = 2.dp,
                )
                Spacer(Modifier.width(10.dp))
                Text("Переводим…", fontSize = 14.sp, color = Neutral700, lineHeight = 19.sp)
            }
        }
        // Ошибка — между списком и кнопками.
        when (val f = refusal) {
            is MoveOutcome.Age -> {
                // The age refusal is shown in Ink rather than the error colour, with a hint that
                // points to the "Всё равно перевести" button.
                Spacer(Modifier.height(10.dp))
                Text(f.text, fontSize = 14.sp, color = Ink, lineHeight = 19.sp)
                Text(
                    "Если ребёнка и правда берут не по годам — переведите всё равно.",
                    fontSize = 13.sp,
                    color = Neutral700,
                    lineHeight = 17.sp,
                    modifier = Modifier.padding(top = 4.dp),
                )
            }
            is MoveOutcome.Full -> {
                Spacer(Modifier.height(10.dp))
                // The "full" and "failed" texts use the Magenta700 error colour.
                Text(f.text, fontSize = 14.sp, color = Magenta700, lineHeight = 19.sp)
            }
            is MoveOutcome.Failed -> {
                Spacer(Modifier.height(10.dp))
                Text(f.text, fontSize = 14.sp, color = Magenta700, lineHeight = 19.sp)
            }
            else -> Unit
        }
    }
}

/**
 * Draws one candidate group as a full-width row. Tapping it calls onPick when enabled, and a
 * picked row gets a Cyan100 background and a check mark.
 */
@Composable
private fun MoveTargetRow(
    group: Group,
    birthYear: Int?,
    picked: Boolean,
    enabled: Boolean,
    onPick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(PoolCornerSmall))
            .background(if (picked) Cyan100 else Color.Transparent)
            .clickable(enabled = enabled, onClick = onPick)
            .padding(horizontal = 8.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = group.name,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                color = Ink,
                lineHeight = 20.sp,
            )
            // The schedule line is skipped when the group name already contains it, so the same
            // text is not shown twice.
            scheduleLine(group).takeIf { !group.name.contains(it) }?.let {
                Text(it, fontSize = 13.sp, color = Neutral700, lineHeight = 17.sp)
            }
            // group.intake is preferred. Otherwise the birth years are sorted and joined, so
            // [2016, 2014] gives "2014, 2016 г. р.". An empty or missing list gives null, and no
            // year tag is drawn.
            val year = group.intake
                ?: group.birthYears?.takeIf { it.isNotEmpty() }?.let {
                    it.sorted().joinToString(", ") + " г. р."
                }
            // Заполненность одной строкой «записано N из M».
            FlowRow(
                modifier = Modifier.padding(top = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // Only free == 0 gives the Crit "мест нет" tag; every other free value shows the
                // Ok "записано N из M" tag.
                Tag(
                    if (group.free == 0) {
                        "мест нет: ${group.enrolled} из ${group.capacity}"
                    } else {
                        "записано ${group.enrolled} из ${group.capacity}"
                    },
                    if (group.free == 0) RowStatus.Crit else RowStatus.Ok,
                )
                if (year != null) Tag(year, RowStatus.Info)
                // Вердикт по возрасту — готовое поле fits группы; своего расчёта по годам нет.
                if (birthYear != null && year != null) {
                    // The age verdict appears only when both the child's birth year and the
                    // group's year label are known. A null fits shows no tag.
                    when (group.fits) {
                        true -> Tag("подходит по году", RowStatus.Wait)
                        false -> Tag("не по году рождения", RowStatus.Crit)
                        null -> Unit
                    }
                }
            }
        }
        // The check mark repeats the picked state next to the highlighted background.
        if (picked) {
            Spacer(Modifier.width(8.dp))
            Text(
                "✓",
                fontSize = 16.sp,
                color = Cyan700,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 20.sp,
            )
        }
    }
}
