/*
 * Renders the admin's full-screen form for a new group from the view model's newGroup state, and
 * draws nothing while that state is null. Every edit goes through viewModel.editNewGroup as a copy
 * of the form. Edits to discipline, birth years or day slots also pass through renamed(), while
 * typing a name sets nameTouched instead. Three local flags open the new-coach dialog, the
 * day-and-time dialog and the confirmation before a day is removed. The shared Toggles row draws
 * the discipline, year and coach choices, and saving goes to saveNewGroup once canSave allows it.
 */
package ru.pelvovan.app.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TimePicker
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.pelvovan.app.core.design.PoolBackHandler
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.PhoneField
import ru.pelvovan.app.core.design.phoneComplete
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.SectionKicker
import ru.pelvovan.app.core.design.PoolScreenPadding
import ru.pelvovan.app.core.design.poolYear
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.rememberTimeChoice
import ru.pelvovan.app.core.design.asText

// Полноэкранная форма «Новая группа»: дисциплина → годы рождения → название →
// тренер → дни и время → число мест.

private val DISCIPLINES = listOf(
    "classic" to "плавание",
    "fins" to "в ластах",
    "sync" to "синхронное",
)

// Дни недели: 1 — понедельник … 7 — воскресенье.
private val WEEKDAYS = listOf(
    1 to "пн",
    2 to "вт",
    3 to "ср",
    4 to "чт",
    5 to "пт",
    6 to "сб",
    7 to "вс",
)

@Composable
fun NewGroupScreen(viewModel: AdminViewModel) {
    // Collected with the lifecycle, so the form recomposes from each new AdminViewModel state only
    // while the screen is at least started.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // With no form open the screen renders nothing, and the dialogs and list below are skipped.
    val ng = state.newGroup ?: return
    var newCoach by remember { mutableStateOf(false) }
    // День, снятие которого ждёт подтверждения.
    var dayToRemove by remember { mutableStateOf<NewSlot?>(null) }
    // День и время спрашиваются одним диалогом.
    var addingDay by remember { mutableStateOf(false) }

    // Системный «назад» закрывает форму.
    PoolBackHandler(onBack = viewModel::closeNewGroup)

    // The dialog shows the form's saving flag as busy. It closes right after handing the fields to
    // addCoachFromGroup, without waiting for the result.
    if (newCoach) {
        NewCoachDialog(
            busy = ng.saving,
            onSave = { surname, name, phone ->
                viewModel.addCoachFromGroup(surname, name, phone)
                newCoach = false
            },
            onClose = { newCoach = false },
        )
    }

    // The set of weekdays already in use goes to the dialog so those days are disabled there.
    // Because of this, the same weekday cannot be added twice through this path.
    if (addingDay) {
        val taken = ng.slots.map { it.weekday }.toSet()
        // A new slot is appended and then the list is sorted by weekday, so rows always read
        // Monday first whatever the order of adding. For example, adding ср to [пн, пт] gives [пн,
        // ср, пт].
        DayTimeDialog(
            taken = taken,
            // Время по умолчанию — как у последнего дня в списке.
            initial = ng.slots.lastOrNull()?.time,
            onAdd = { weekday, time ->
                viewModel.editNewGroup { f ->
                    f.copy(slots = (f.slots + NewSlot(weekday, time)).sortedBy { it.weekday })
                        .renamed()
                }
                addingDay = false
            },
            onClose = { addingDay = false },
        )
    }

    // The dialog stays open while dayToRemove holds a slot; both buttons and dismissal reset it to
    // null.
    dayToRemove?.let { day ->
        PoolDialog(
            title = "Убрать день?",
            onDismiss = { dayToRemove = null },
            actions = {
                PoolButton("Отмена", { dayToRemove = null }, PoolButtonVariant.Secondary)
                PoolButton("Убрать", {
                    // List minus removes the first element equal to day, then renamed() runs as
                    // for any slot change.
                    viewModel.editNewGroup { f ->
                        f.copy(slots = f.slots - day).renamed()
                    }
                    dayToRemove = null
                }, destructive = true)
            },
        ) {
            // first throws if the weekday has no entry in WEEKDAYS, so every slot must hold a
            // weekday from 1 to 7.
            val label = WEEKDAYS.first { it.first == day.weekday }.second
            Text(
                "$label, ${day.time} уйдёт из расписания новой группы. Группа ещё не сохранена; вернуть день можно кнопкой «Добавить день».",
                color = Neutral700,
                fontSize = 14.sp,
                lineHeight = 19.sp,
            )
        }
    }

    // The list has three parts: a header item with program, years, name and coach; one row per
    // slot; and a footer item with capacity and the save button.
    LazyColumn(Modifier.fillMaxWidth()) {
        item {
            Column(
                Modifier.padding(horizontal = PoolScreenPadding),
            ) {
                ScreenHeader(
                    title = "Новая группа",
                    subtitle = "программа, годы, дни",
                    onBack = viewModel::closeNewGroup,
                )

                SectionKicker("Программа")
                // A discipline is chosen by its key, the first element of the pair, and the second
                // element is the button label. Picking one always replaces the previous
                // discipline.
                Toggles(DISCIPLINES, { ng.discipline == it.first }, { it.second }, {
                    viewModel.editNewGroup { f -> f.copy(discipline = it.first).renamed() }
                })

                SectionKicker("Годы рождения")
                Text(
                    "Набор считают годом рождения, а не возрастом: в сентябре «группа 2018» остаётся собой. Годов может быть несколько.",
                    modifier = Modifier.padding(bottom = 8.dp),
                    color = Neutral700,
                    fontSize = 14.sp,
                    lineHeight = 19.sp,
                )
                // Годы рождения от 16 до 3 лет назад, младшие первыми.
                val thisYear = poolYear()
                // If poolYear() returns Y, the buttons run Y-3, Y-4 … Y-16: fourteen years,
                // youngest first.
                val years = (thisYear - 16..thisYear - 3).reversed().toList()
                // Clicking a year toggles it: it is removed if already chosen, otherwise it is
                // added, so several years can be active at once.
                Toggles(years, { it in ng.years }, { it.toString() }, { year ->
                    viewModel.editNewGroup { f ->
                        f.copy(years = if (year in f.years) f.years - year else f.years + year).renamed()
                    }
                })

                Spacer(Modifier.height(16.dp))
                // Any keystroke marks the name as touched and skips renamed(), unlike the
                // discipline, year and slot edits.
                PoolField(
                    ng.name,
                    { viewModel.editNewGroup { f -> f.copy(name = it, nameTouched = true) } },
                    "Название",
                    hint = "Складывается само. Впишите своё, если у набора есть утро и вечер.",
                    placeholder = "Плавание 2017-2019 (пн, ср 16:15)",
                )

                SectionKicker("Тренер")
                // Coaches with a blank name are labelled by their phone instead.
                Toggles(
                    state.coaches,
                    { ng.coachId == it.id },
                    { it.name.ifBlank { it.phone } },
                    {
                        // Clicking the selected coach again clears the choice to null. Coach
                        // changes do not call renamed().
                        viewModel.editNewGroup { f ->
                            f.copy(coachId = if (f.coachId == it.id) null else it.id)
                        }
                    },
                ) {
                    // Passed as Toggles' extra content, so this button sits at the end of the
                    // coach row.
                    PoolButton("Новый тренер", { newCoach = true }, PoolButtonVariant.Ghost, compact = true)
                }

                SectionKicker("Дни и время")
                if (ng.slots.isEmpty()) {
                    Text(
                        "Без дней группа не идёт: тренер её не увидит, записывать некого.",
                        color = Neutral700, fontSize = 14.sp, lineHeight = 19.sp,
                    )
                }
            }
        }

        // Добавленные дни — строкой с кнопкой «Убрать».
        items(ng.slots.size) { i ->
            val slot = ng.slots[i]
            // Each row reads the slot by index from the same ng.slots the item count came from.
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = PoolScreenPadding, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                val label = WEEKDAYS.first { it.first == slot.weekday }.second
                Text(
                    "$label, ${slot.time}",
                    Modifier.weight(1f),
                    style = MaterialTheme.typography.titleSmall,
                )
                // Only marks the slot; the removal itself happens after confirmation in the dialog
                // above.
                PoolButton(
                    "Убрать",
                    { dayToRemove = slot },
                    PoolButtonVariant.Ghost,
                    destructive = true,
                    compact = true,
                )
            }
        }

        item {
            Column(
                Modifier.padding(horizontal = PoolScreenPadding),
            ) {
                // Disabled once seven slots exist. Since the dialog blocks taken weekdays, seven
                // slots means every day of the week is in use.
                PoolButton(
                    "Добавить день",
                    { addingDay = true },
                    PoolButtonVariant.Secondary,
                    enabled = ng.slots.size < 7,
                    compact = true,
                )

                Spacer(Modifier.height(16.dp))
                // Non-digit characters are dropped as typed: "12a" becomes "12", and clearing the
                // field leaves an empty string.
                PoolField(
                    ng.capacity,
                    { viewModel.editNewGroup { f -> f.copy(capacity = it.filter(Char::isDigit)) } },
                    "Мест в группе",
                    modifier = Modifier.widthIn(max = 180.dp),
                    keyboardType = KeyboardType.Number,
                )

                Spacer(Modifier.height(20.dp))
                // The label switches while ng.saving is true. Whether the button can be pressed is
                // decided entirely by canSave.
                PoolButton(
                    if (ng.saving) "Заводим…" else "Завести группу",
                    viewModel::saveNewGroup,
                    enabled = ng.canSave,
                    fullWidth = true,
                )
                Spacer(Modifier.height(28.dp))
            }
        }
    }
}

// Ряд кнопок-переключателей: выбранные залиты, `extra` дописывается в конец ряда.
@Composable
private fun <T> Toggles(
    items: List<T>,
    selected: (T) -> Boolean,
    label: (T) -> String,
    onClick: (T) -> Unit,
    extra: (@Composable () -> Unit)? = null,
) {
    // FlowRow wraps the buttons onto new lines when they do not fit the width, with 6 dp spacing
    // both ways.
    FlowRow(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // A selected item uses the Primary variant and the rest use Secondary; the click passes
        // the item back unchanged.
        items.forEach { item ->
            PoolButton(
                label(item),
                { onClick(item) },
                if (selected(item)) PoolButtonVariant.Primary else PoolButtonVariant.Secondary,
                compact = true,
            )
        }
        // Optional trailing content shares the same flow row as the toggles.
        extra?.invoke()
    }
}

// Заведение тренера прямо из формы группы.
@Composable
private fun NewCoachDialog(
    busy: Boolean,
    onSave: (String, String, String) -> Unit,
    onClose: () -> Unit,
) {
    // These fields live only while the dialog is in composition, so reopening it starts with empty
    // fields.
    var surname by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    PoolDialog(
        title = "Новый тренер",
        onDismiss = onClose,
        actions = {
            PoolButton("Отмена", onClose, PoolButtonVariant.Secondary)
            PoolButton("Завести", {
                // Surname and name are trimmed while the phone is passed as entered. The button is
                // enabled only when not busy, both names are non-blank and phoneComplete accepts
                // the phone.
                onSave(surname.trim(), name.trim(), phone)
            }, enabled = !busy && surname.isNotBlank() && name.isNotBlank() && phoneComplete(phone))
        },
    ) {
        PoolField(surname, { surname = it }, "Фамилия")
        Spacer(Modifier.height(10.dp))
        PoolField(name, { name = it }, "Имя")
        Spacer(Modifier.height(10.dp))
        PhoneField(phone, { phone = it }, label = "Телефон")
        Spacer(Modifier.height(8.dp))
        Text(
            "Пароль тренеру ставится по умолчанию — его меняют при первом входе.",
            color = Neutral700,
            fontSize = 13.sp,
            lineHeight = 17.sp,
        )
    }
}

// День и время одним шагом: выбор дня недели и TimePicker Material3.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun DayTimeDialog(
    taken: Set<Int>,
    initial: String?,
    onAdd: (Int, String) -> Unit,
    onClose: () -> Unit,
) {
    // Первый свободный день, а если заняты все — понедельник.
    var weekday by remember {
        // Computed once when the dialog opens. With пн and вт taken it starts on 3 (ср), and if
        // all days are taken it falls back to 1.
        mutableStateOf(WEEKDAYS.firstOrNull { it.first !in taken }?.first ?: 1)
    }
    // Starts from the last slot's time when there is one; otherwise "15:30" is given as the
    // fallback.
    val timeState = rememberTimeChoice(initial, fallback = "15:30")
    PoolDialog(
        title = "День тренировок",
        onDismiss = onClose,
        actions = {
            PoolButton("Отмена", onClose, PoolButtonVariant.Secondary)
            PoolButton("Добавить", { onAdd(weekday, timeState.asText()) })
        },
    ) {
        val scroll = rememberScrollState()
        // Scrolling keeps the weekday row and the time picker reachable when the dialog is shorter
        // than its content.
        Column(Modifier.verticalScroll(scroll)) {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Taken days are disabled, so the selection can only move to a free day.
                WEEKDAYS.forEach { (day, label) ->
                    PoolButton(
                        label,
                        { weekday = day },
                        if (weekday == day) PoolButtonVariant.Primary else PoolButtonVariant.Secondary,
                        enabled = day !in taken,
                        compact = true,
                    )
                }
            }
            Spacer(Modifier.height(12.dp))
            // The picker edits timeState in place, and Add reads it with asText() at the moment of
            // the click.
            TimePicker(timeState, colors = poolTimePickerColors())
        }
    }
}
