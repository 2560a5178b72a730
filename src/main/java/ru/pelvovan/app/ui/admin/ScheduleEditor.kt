/*
 * Lists a pool group's weekly training slots and lets an admin add, move or remove them through
 * dialogs. GroupSchedule keeps local state that decides which dialog is open. Adding and moving go
 * to a GroupSlotsViewModel, which also supplies the lane count. Removal goes straight to
 * AdminViewModel.removeSlot. SlotDialog keeps its own draft of kind, weekday, time, lane and
 * duration, reports it through onSave and then closes itself, and any outcome appears only as the
 * editor's error or message under the list. Standard and water slots take their start from the
 * fixed SLOT_TIMES grid, while hall slots take a TimePicker value in five-minute steps, which is
 * why the experimental Material3 API is opted in for the file.
 */
@file:OptIn(ExperimentalMaterial3Api::class)

package ru.pelvovan.app.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TimePicker
import androidx.compose.material3.TimePickerDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel as composeViewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.pelvovan.app.LocalPool
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolSegment
import ru.pelvovan.app.core.design.SectionKicker
import ru.pelvovan.app.core.design.WEEKDAYS
import ru.pelvovan.app.core.design.asText
import ru.pelvovan.app.core.design.Cyan
import ru.pelvovan.app.core.design.Cyan700
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Magenta700
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.Paper
import ru.pelvovan.app.core.design.PoolScreenPadding
import ru.pelvovan.app.core.design.rememberTimeChoice
import ru.pelvovan.app.core.design.Surface
import ru.pelvovan.app.core.design.timeText
import ru.pelvovan.app.core.design.weekdayShort
import ru.pelvovan.app.data.remote.Group
import ru.pelvovan.app.data.remote.GroupSlot
import ru.pelvovan.app.ui.admin.sections.timeRows

// Три вида тренировок — слово в интерфейсе у каждого одно
private val SLOT_KIND_WORDS = mapOf(
    "standard" to "Стандарт",
    "water" to "Только вода",
    "hall" to "Только зал",
)

/**
 * Durations offered for a hall slot; water-only slots are limited to WATER_DURATIONS, and a
 * standard slot gets no duration choice at all.
 */
private val SLOT_DURATIONS = listOf(30, 45, 60, 90)
/**
 * When the kind is switched to water from another kind, a duration outside this list is reset to
 * 45 by the LaunchedEffect in SlotDialog.
 */
private val WATER_DURATIONS = listOf(45, 90)
/**
 * Start times of the water grid; SlotDialog shows one button per entry and will not save a
 * standard or water slot whose time is not in this list.
 */
private val SLOT_TIMES = timeRows().map { it.from }

/** Начало зала для стандартной тренировки: за 45 минут до воды */
private fun hallTime(water: String): String {
    // Missing or non-numeric parts count as 0 and anything after the minutes is ignored, so
    // "16:15:00" parses like "16:15".
    val parts = water.split(":")
    val minutes = (parts.getOrNull(0)?.toIntOrNull() ?: 0) * 60 + (parts.getOrNull(1)?.toIntOrNull() ?: 0)
    // Clamped at midnight instead of wrapping to the previous day: "16:15" gives 975 - 45 = 930
    // minutes, shown as "15:30", while "00:30" gives 0, shown as "00:00".
    val start = (minutes - 45).coerceAtLeast(0)
    return "${(start / 60).toString().padStart(2, '0')}:${(start % 60).toString().padStart(2, '0')}"
}

/**
 * Расписание группы: тренировки по дням недели.
 * Тренировку можно добавить, перенести или убрать.
 */
@Composable
fun GroupSchedule(viewModel: AdminViewModel, group: Group) {
    val pool = LocalPool.current
    // The factory runs only when the current ViewModelStoreOwner has no GroupSlotsViewModel yet;
    // later compositions, even for another group, get the same instance, so its leftover message
    // has to be cleared per group below.
    val editor: GroupSlotsViewModel = composeViewModel(
        factory = viewModelFactory { initializer { GroupSlotsViewModel(pool.api) } }
    )
    val state by editor.state.collectAsStateWithLifecycle()

    // editing and removing hold the slot their dialog works on, with null meaning closed; adding
    // opens the empty dialog; each dialog resets its own value on close.
    var editing by remember { mutableStateOf<GroupSlot?>(null) }
    var adding by remember { mutableStateOf(false) }
    var removing by remember { mutableStateOf<GroupSlot?>(null) }

    // Runs on first composition and again whenever the group id changes, so a result text left
    // from another group is not shown under this one.
    LaunchedEffect(group.id) { editor.clearMessage() }

    // Дошкольной группе новая тренировка по умолчанию «Только вода», и в списке эту пометку не пишем
    val preschool = group.discipline == "preschool"

    // SlotDialog calls onClose right after onSave, so the dialog shuts without waiting for a
    // result; the outcome shows up as state.error or state.message below the list.
    if (adding) {
        SlotDialog(
            title = "Новая тренировка",
            initial = null,
            lanes = state.lanes,
            preschool = preschool,
            onNeedLanes = { editor.loadLanes() },
            onSave = { weekday, time, lane, duration, kind ->
                editor.addSlot(group.id, weekday, time, lane, duration, kind, viewModel)
            },
            onClose = { adding = false }
        )
    }

    // The same dialog, prefilled from the slot; moveSlot receives both the group id and the slot
    // id.
    editing?.let { slot ->
        SlotDialog(
            title = "Перенести тренировку",
            initial = slot,
            lanes = state.lanes,
            preschool = preschool,
            hint = "Записанные получат уведомление о новом времени.",
            onNeedLanes = { editor.loadLanes() },
            onSave = { weekday, time, lane, duration, kind ->
                editor.moveSlot(group.id, slot.id, weekday, time, lane, duration, kind, viewModel)
            },
            onClose = { editing = null }
        )
    }

    // Confirming skips the editor, calls AdminViewModel.removeSlot directly and then clears
    // removing so the dialog closes.
    removing?.let { slot ->
        PoolDialog(
            "Убрать тренировку?",
            { removing = null },
            {
                PoolButton("Отмена", { removing = null }, variant = PoolButtonVariant.Secondary)
                PoolButton("Убрать", onClick = {
                    viewModel.removeSlot(group.id, slot.id)
                    removing = null
                }, destructive = true)
            },
        ) {
            // WEEKDAYS is indexed directly by slot.weekday, the same 1..7 numbering that the
            // dialog's day buttons store.
            Text(
                "${WEEKDAYS[slot.weekday]} ${slot.shownTime} перестанет проводиться. " +
                    "Записанные получат уведомление, будущие тренировки снимутся из календаря.",
                fontSize = 14.sp,
                lineHeight = 19.sp,
                color = Neutral700
            )
        }
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = PoolScreenPadding)
    ) {
        SectionKicker("Расписание")

        // Sorted by weekday, then by startTime as text, which puts times in order only when they
        // are zero-padded like "06:30"; a null slot list counts as empty.
        val slots = group.slots.orEmpty().sortedWith(compareBy({ it.weekday }, { it.startTime }))
        if (slots.isEmpty()) {
            Text(
                "Тренировок пока нет — группа не появится ни у тренера, ни у детей.",
                fontSize = 14.sp,
                lineHeight = 19.sp,
                color = Neutral700
            )
        }
        slots.forEach { slot ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(text = "${WEEKDAYS[slot.weekday].replaceFirstChar { it.uppercase() }}, ${slot.shownTime}", style = MaterialTheme.typography.bodyLarge)
                    // Example: a water slot in a non-preschool group on lane 3 for 90 minutes
                    // gives "только вода", the lane word and "90 мин" joined by " · ", while a
                    // standard 45-minute slot with no lane gives an empty list and no second line.
                    val notes = buildList {
                        when (slot.kind) {
                            "hall" -> add("только зал")
                            "water" -> if (!preschool) add("только вода")
                        }
                        // Дорожку пишем только когда она выбрана — у зала её нет вовсе
                        if (slot.lane != null && slot.kind != "hall") add(laneWord(slot.lane, group.lanes))
                        // Длительность пишем, только если она не 45 минут
                        if (slot.durationMin != 45) add("${slot.durationMin} мин")
                    }
                    if (notes.isNotEmpty()) {
                        Text(
                            text = notes.joinToString(" · "),
                            fontSize = 13.sp,
                            lineHeight = 17.sp,
                            color = Neutral700
                        )
                    }
                }
                // Both buttons only store the slot; the matching dialog above appears on the next
                // recomposition.
                PoolButton("Перенести", { editing = slot }, variant = PoolButtonVariant.Ghost, compact = true)
                PoolButton("Убрать", { removing = slot }, variant = PoolButtonVariant.Ghost, destructive = true, compact = true)
            }
        }

        Spacer(Modifier.height(6.dp))
        PoolButton(
            text = "Добавить тренировку",
            onClick = { adding = true },
            variant = PoolButtonVariant.Secondary,
            compact = true,
        )

        (state.error ?: state.message)?.let { message ->
            Text(
                text = message,
                fontSize = 13.sp,
                lineHeight = 17.sp,
                color = if (state.error != null) Magenta700 else Cyan700,
                modifier = Modifier.padding(top = 8.dp)
            )
        }
        Spacer(Modifier.height(10.dp))
    }
}

/** Таймпикер в цветах приложения */
@Composable
fun poolTimePickerColors() = TimePickerDefaults.colors(
    clockDialColor = Surface,
    selectorColor = Cyan,
    containerColor = Paper,
    clockDialSelectedContentColor = Paper,
    clockDialUnselectedContentColor = Ink,
    timeSelectorSelectedContainerColor = Cyan,
    timeSelectorUnselectedContainerColor = Surface,
    timeSelectorSelectedContentColor = Paper,
    timeSelectorUnselectedContentColor = Ink,
    periodSelectorSelectedContainerColor = Cyan,
    periodSelectorUnselectedContainerColor = Surface,
    periodSelectorSelectedContentColor = Paper,
    periodSelectorUnselectedContentColor = Ink,
)

/**
 * Диалог тренировки.
 *
 * Один сегментированный переключатель "Стандарт / Только вода / Только зал",
 * затем поля, нужные выбранному виду.
 */
@Composable
private fun SlotDialog(
    title: String,
    initial: GroupSlot?,
    lanes: Int,
    preschool: Boolean,
    hint: String? = null,
    onNeedLanes: () -> Unit,
    onSave: (weekday: Int, time: String, lane: Int?, durationMin: Int, kind: String?) -> Unit,
    onClose: () -> Unit,
) {
    // Every draft field uses remember, so initial is read only when the dialog first enters
    // composition; a new slot starts on weekday 1, the first day button.
    var weekday by remember { mutableStateOf(initial?.weekday ?: 1) }
    // An existing slot with a null kind falls back to the same default as a new one: water for
    // preschool groups, standard otherwise.
    val initialKind = initial?.kind ?: if (preschool) "water" else "standard"
    var kind by remember { mutableStateOf(initialKind) }
    // Время зала держит отдельный пикер, здесь только время воды
    var time by remember { mutableStateOf(initial?.startTime?.take(5)?.takeIf { initialKind != "hall" } ?: "16:15") }
    // A hall slot's saved start seeds the picker, and the picker starts at 16:00 for other kinds;
    // the water time keeps the first five characters of a non-hall slot's start, or 16:15.
    val hallPick = rememberTimeChoice(initial?.startTime?.takeIf { initialKind == "hall" }, "16:00")
    // Время воды должно лежать на сетке — иначе сохранить нельзя
    val gridOk = time in SLOT_TIMES
    // null — «Любая» дорожка
    var lane by remember { mutableStateOf(initial?.lane) }
    // True when the slot being moved already has a lane; the "Любая" button is then hidden and
    // tapping the selected lane no longer clears it, so the lane can be changed but not dropped.
    val hasLane = initial?.lane != null
    // A standard slot always starts the draft at 45 because its duration is not editable; save
    // reuses the original value instead.
    var duration by remember { mutableStateOf(initial?.durationMin?.takeIf { initialKind != "standard" } ?: 45) }

    // Выбрали "Только вода" и минуты не совпали — ставим короткую сразу
    LaunchedEffect(kind) {
        // Only a real switch to water triggers this, not the first run with the slot's own kind: a
        // 60-minute hall slot switched to water becomes 45, while an existing 60-minute water slot
        // stays at 60 and the duration row shows no selection.
        if (kind == "water" && kind != initialKind && duration !in WATER_DURATIONS) {
            duration = 45
        }
    }

    // Число дорожек подгружаем при открытии диалога
    LaunchedEffect(Unit) { onNeedLanes() }

    // Сохранять можно, только если время допустимо для выбранного вида
    val aligned = when (kind) {
        "hall" -> hallPick.minute % 5 == 0
        else -> gridOk
    }

    // kindChanged is true for a new slot, a different kind, or a changed hall or water duration,
    // and only then is a kind sent; otherwise kind is null. Example: moving a 90-minute water slot
    // to another day sends 90 with null, and changing it to 45 sends 45 with "water". An unchanged
    // standard slot resends its own durationMin, and initial cannot be null there because
    // kindChanged is true whenever initial is null.
    val save = {
        val kindChanged = initial == null || kind != initialKind ||
            (kind != "standard" && duration != initial.durationMin)
        when (kind) {
            // Залу дорожка не нужна, даже если она осталась выбранной
            "hall" -> onSave(weekday, hallPick.asText(), null, duration, if (kindChanged) "hall" else null)
            "water" -> onSave(weekday, time, lane, duration, if (kindChanged) "water" else null)
            else -> onSave(weekday, time, lane, if (kindChanged) 45 else initial!!.durationMin, if (kindChanged) "standard" else null)
        }
        onClose()
    }

    PoolDialog(
        title,
        onClose,
        {
            PoolButton("Отмена", onClose, variant = PoolButtonVariant.Secondary)
            // Save stays disabled until the time fits the chosen kind, as computed in aligned.
            PoolButton("Сохранить", save, enabled = aligned)
        },
    ) {
        // Height is capped at 460 dp and the content scrolls, so the long form fits inside the
        // dialog.
        Column(
            modifier = Modifier
                .heightIn(max = 460.dp)
                .verticalScroll(rememberScrollState())
        ) {
            if (hint != null) {
                Text(hint, fontSize = 14.sp, lineHeight = 19.sp, color = Neutral700)
                Spacer(Modifier.height(10.dp))
            }

            FieldLabel("Тренировка")
            // The keys are exactly the three in SLOT_KIND_WORDS, so getValue always finds a word.
            PoolSegment(
                listOf("standard", "water", "hall"),
                kind,
                { k -> SLOT_KIND_WORDS.getValue(k) },
                { kind = it },
            )
            // Короткое пояснение текущего выбора
            val explain = when (kind) {
                "water" -> "Только вода: выберите начало и длительность — 45 минут или 90 " +
                    "(на дорожке это два слота сетки)."
                "hall" -> "Только зал: выберите начало и длительность. Дорожка не нужна."
                else -> "45 минут зал, потом 45 минут вода."
            }
            Text(
                text = explain,
                fontSize = 13.sp,
                lineHeight = 17.sp,
                color = Neutral700,
                modifier = Modifier.padding(top = 6.dp)
            )

            Spacer(Modifier.height(14.dp))
            FieldLabel("День недели")
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // weekdayShort takes the same 1..7 numbers that weekday stores and that the list
                // indexes WEEKDAYS with.
                for (day in 1..7) {
                    PoolButton(
                        text = weekdayShort(day),
                        onClick = { weekday = day },
                        variant = if (weekday == day) PoolButtonVariant.Primary else PoolButtonVariant.Secondary,
                        compact = true,
                    )
                }
            }

            Spacer(Modifier.height(14.dp))
            if (kind == "hall") {
                FieldLabel("Начало зала")
                TimePicker(
                    state = hallPick,
                    colors = poolTimePickerColors(),
                )
                // The suggestion rounds the minute down to a multiple of five: 16:07 is offered as
                // 16:05.
                if (hallPick.minute % 5 != 0) {
                    Text(
                        "Время зала — кратно пяти минутам: например, " +
                            timeText(hallPick.hour, hallPick.minute / 5 * 5) + ".",
                        fontSize = 13.sp,
                        lineHeight = 17.sp,
                        color = Magenta700,
                        modifier = Modifier.padding(top = 6.dp)
                    )
                }
            } else {
                FieldLabel(
                    if (kind == "water") "Начало воды"
                    else "Вода — в зал приходят на 45 минут раньше",
                )
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    for (entry in SLOT_TIMES) {
                        PoolButton(
                            text = if (kind == "water") entry else "${hallTime(entry)} → $entry",
                            onClick = { time = entry },
                            variant = if (entry == time) PoolButtonVariant.Primary else PoolButtonVariant.Secondary,
                            compact = true,
                        )
                    }
                }
                // Every button sets time to a grid entry, so this warning can only come from the
                // starting value, either the slot's saved time or the 16:15 default.
                if (!gridOk) {
                    Text(
                        "Сейчас $time — это время не ложится на сетку воды. Вода идёт " +
                            "слотами по 45 минут от 06:30 до 21:30: выберите одно из времён выше.",
                        fontSize = 13.sp,
                        lineHeight = 17.sp,
                        color = Magenta700,
                        modifier = Modifier.padding(top = 6.dp)
                    )
                }

                Spacer(Modifier.height(14.dp))
                FieldLabel("Дорожка")
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    if (!hasLane) {
                        PoolButton(
                            text = "Любая",
                            onClick = { lane = null },
                            variant = if (lane == null) PoolButtonVariant.Primary else PoolButtonVariant.Secondary,
                            compact = true,
                        )
                    }
                    // Numbers run over 1..lanes from the editor's state; if lanes is 0 or less, no
                    // number buttons appear, only "Любая" when it is allowed.
                    for (laneNumber in 1..lanes) {
                        PoolButton(
                            text = "$laneNumber",
                            onClick = { lane = if (lane == laneNumber && !hasLane) null else laneNumber },
                            variant = if (lane == laneNumber) PoolButtonVariant.Primary else PoolButtonVariant.Secondary,
                            compact = true,
                        )
                    }
                }
                Text(
                    if (hasLane) "Дорожку с тренировки не снять — выберите номер. Занятую сервер заменит на ближайшую свободную в тот же час."
                    else "Занятую дорожку сервер заменит на ближайшую свободную в тот же час.",
                    fontSize = 13.sp,
                    lineHeight = 17.sp,
                    color = Neutral700,
                    modifier = Modifier.padding(top = 6.dp)
                )
            }

            // Only hall and water slots edit their duration; hall offers SLOT_DURATIONS and water
            // offers WATER_DURATIONS.
            if (kind != "standard") {
                Spacer(Modifier.height(14.dp))
                FieldLabel(if (kind == "hall") "Длительность зала" else "Длительность воды")
                val options = if (kind == "hall") SLOT_DURATIONS else WATER_DURATIONS
                // A duration outside the options is passed as null, so no segment is highlighted;
                // save still sends that duration unless the user picks a button.
                PoolSegment(
                    options,
                    duration.takeIf { it in options },
                    { "$it мин" },
                    { duration = it },
                )
                if (duration !in options) {
                    Text(
                        "Сейчас $duration мин — выберите одну из кнопок, чтобы изменить.",
                        fontSize = 13.sp,
                        lineHeight = 17.sp,
                        color = Neutral700,
                        modifier = Modifier.padding(top = 6.dp)
                    )
                }
            } else if (initial != null && initialKind == "standard" && initial.durationMin != 45) {
                // Shown only for an existing standard slot whose length is not 45; save resends
                // that length unless the kind is changed.
                Text(
                    "Сейчас вода ${initial.durationMin} мин — так и останется. Нужна другая — выберите «Только вода».",
                    fontSize = 13.sp,
                    lineHeight = 17.sp,
                    color = Neutral700,
                    modifier = Modifier.padding(top = 10.dp)
                )
            }
        }
    }
}
