package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.TimePicker
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.asText
import ru.pelvovan.app.core.design.rememberTimeChoice
import ru.pelvovan.app.core.design.shiftDays
import ru.pelvovan.app.data.remote.SaunaRoomRef
import ru.pelvovan.app.ui.admin.poolTimePickerColors

// This file holds part of the sauna screen's top-level declarations: the time picker
// dialog and the small state and form helpers used by the sauna screens and dialogs.
// It uses this member, declared in other parts:
// private fun weekdayOf(day: String): Int

private fun setFormRoom(
    model: SaunaViewModel,
    ref: SaunaRoomRef,
) = model.editForm { it.copy(roomId = ref.id) }

private fun setFormCount(
    model: SaunaViewModel,
    value: Int,
) = model.editForm { it.copy(roomCount = value) }

// Picking a repeat mode fills in a default end date (90 days on) and, for weekly modes,
// the booking's own weekday when none are chosen yet.
private fun setFormRepeat(
    model: SaunaViewModel,
    repeat: String,
) = model.editForm { form ->
    var until = form.until
    // An end date already set is kept, even when the repeat mode is cleared; only an empty end
    // gets a default.
    if (until.isEmpty()) {
        until =
            if (repeat.isNotEmpty()) {
                // The default end is 90 days after the booking day; clearing the repeat mode
                // leaves an empty end empty.
                shiftDays(form.day, 90)
            } else {
                ""
            }
    }
    form.copy(
        repeat = repeat,
        until = until,
        weekdays =
            if (form.weekdays.isEmpty() && (repeat == "week" || repeat == "2weeks")) {
                // Only the weekly modes seed weekdays, and only when none are chosen, so an
                // existing selection survives a mode change.
                setOf(weekdayOf(form.day))
            } else {
                form.weekdays
            },
    )
}

private fun editWeekday(
    model: SaunaViewModel,
    checked: Boolean,
    index: Int,
) = model.editForm { form ->
    val updated =
        if (checked) {
            // A true checked removes the index and false adds it.
            form.weekdays - index
        } else {
            form.weekdays + index
        }
    form.copy(weekdays = updated)
}

@Composable
private fun SaunaTimeDialog(
    initial: String,
    onPick: (String) -> Unit,
    onClose: () -> Unit,
) {
    val time = rememberTimeChoice(initial, "18:00")
    // The chosen time reaches onPick only through Выбрать; Отмена or closing drops it.
    PoolDialog(
        title = "С какого времени",
        onClose = onClose,
        footer = {
            PoolButton("Отмена", onClose, PoolButtonVariant.Secondary)
            PoolButton("Выбрать", { onPick(time.asText()) })
        },
    ) {
        // Scrolling keeps the whole picker reachable when the dialog is shorter than it.
        Column(
            Modifier.verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            TimePicker(state = time, colors = poolTimePickerColors())
        }
    }
}
