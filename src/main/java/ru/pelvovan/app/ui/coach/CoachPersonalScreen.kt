/*
 * Shows the coach's personal bookings from CoachPersonalViewModel: requests that need confirming,
 * upcoming and past bookings, and monthly totals. The local form state drives the manual booking
 * dialog: null means closed, ManualForm() opens a new booking and ManualForm.of(booking) edits an
 * existing one. Buttons call the view model, which sets state.busy while a call runs. Busy state
 * disables Confirm and Refresh, and Save is ignored while it is set. Results and errors come back
 * as state.message and are shown as a toast until clearMessage runs.
 */
package ru.pelvovan.app.ui.coach

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.pelvovan.app.core.design.DateField
import ru.pelvovan.app.core.design.EmptyState
import ru.pelvovan.app.core.design.ErrorState
import ru.pelvovan.app.core.design.Loading
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.PhoneField
import ru.pelvovan.app.core.design.PoolBackHandler
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.PoolScreenPadding
import ru.pelvovan.app.core.design.PoolToastHost
import ru.pelvovan.app.core.design.RowStatus
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.SectionKicker
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.core.design.formatPhone
import ru.pelvovan.app.core.design.formatTime
import ru.pelvovan.app.core.design.money
import ru.pelvovan.app.core.design.monthTitle
import ru.pelvovan.app.core.design.poolDate
import ru.pelvovan.app.data.remote.PersonalBooking

/** «Персональные тренировки»: заявки из «Заботы», записи впереди и прошедшие, итоги по месяцам; ручные записи. */
@Composable
fun CoachPersonalScreen(viewModel: CoachPersonalViewModel, onBack: () -> Unit) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    // The open dialog's form; null means no dialog. It lives only in composition, so a half-filled
    // form is lost if the screen leaves composition.
    var form by remember { mutableStateOf<ManualForm?>(null) }
    // Loads once on entry; later refreshes come only from user actions.
    LaunchedEffect(Unit) { viewModel.load() }
    PoolBackHandler(onBack = onBack)
    val data = state.data
    val edit: (PersonalBooking) -> Unit = { form = ManualForm.of(it) }
    LazyColumn(Modifier.fillMaxWidth()) {
        item {
            Column(Modifier.padding(horizontal = PoolScreenPadding)) {
                ScreenHeader("Персональные тренировки", "записи из «Заботы» и ваши ручные", onBack = onBack)
                // Checks for false explicitly, so the hint stays hidden while data is still null.
                if (data?.connected == false) {
                    Text(
                        "«Забота» не подключена: ключ вставляют в «Интеграции с другим календарём».",
                        color = Neutral700, fontSize = 13.5.sp, lineHeight = 18.sp,
                    )
                }
                Row(Modifier.padding(vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    PoolButton("Добавить запись", { form = ManualForm() }, compact = true)
                    // Refresh exists only for a connected partner and is disabled while any action
                    // runs.
                    if (data?.connected == true) {
                        PoolButton(
                            "Обновить", remember(viewModel) { CoachPersonalSyncAction(viewModel) },
                            PoolButtonVariant.Secondary, enabled = !state.busy, compact = true,
                        )
                    }
                }
            }
        }
        when {
            // A full-screen error only when nothing has been loaded yet; once data exists, load
            // failures reach the toast instead (see CoachPersonalViewModel.load).
            data == null && state.failed != null -> item { ErrorState("Не удалось загрузить", state.failed, viewModel::load) }
            data == null -> item { Column(Modifier.fillMaxWidth().heightIn(min = 120.dp)) { Loading() } }
            // The empty state depends only on the three booking lists; monthly totals can still
            // appear under it.
            data.requests.isEmpty() && data.upcoming.isEmpty() && data.past.isEmpty() ->
                item { EmptyState("Записей пока нет", "Добавьте запись сами или подключите «Заботу».") }
        }
        // Below this line data is non-null; with no data, only the header and the state item above
        // are shown.
        if (data == null) return@LazyColumn
        if (data.requests.isNotEmpty()) item { SectionKicker("Заявки", Modifier.padding(horizontal = PoolScreenPadding)) }
        // Keys get a list prefix because LazyColumn keys must be unique across the whole list, and
        // the same extId could appear in more than one section.
        items(data.requests, key = { "r-" + it.extId }) { DeedRow(personalDeed(viewModel, it, !state.busy, edit)) }
        if (data.upcoming.isNotEmpty()) item { SectionKicker("Впереди", Modifier.padding(horizontal = PoolScreenPadding)) }
        items(data.upcoming, key = { "u-" + it.extId }) { DeedRow(personalDeed(viewModel, it, !state.busy, edit)) }
        if (data.past.isNotEmpty()) item { SectionKicker("Прошли", Modifier.padding(horizontal = PoolScreenPadding)) }
        items(data.past, key = { "p-" + it.extId }) { DeedRow(personalDeed(viewModel, it, !state.busy, edit)) }
        if (data.months.isNotEmpty()) item { SectionKicker("По месяцам", Modifier.padding(horizontal = PoolScreenPadding)) }
        // Appending "-01" turns the month key into the first day of that month for monthTitle. The
        // result is then capitalised.
        items(data.months, key = { it.month }) { m ->
            DeedRow(
                CoachDeed(
                    RowStatus.Info, monthTitle(m.month + "-01").replaceFirstChar { it.uppercase() },
                    "проведено ${m.held} · впереди ${m.ahead} · человек ${m.people}",
                ),
            )
        }
    }
    // Save does nothing while busy. Otherwise it hands the form to the view model and closes the
    // dialog at once, without waiting for the server result.
    form?.let { f -> ManualDialog(f, { if (!state.busy) { viewModel.saveManual(it); form = null } }) { form = null } }
    PoolToastHost(state.message, viewModel::clearMessage)
}

/** Строка записи: когда, кто, откуда; заявку — подтвердить, ручную — изменить. */
private fun personalDeed(
    viewModel: CoachPersonalViewModel, b: PersonalBooking, enabled: Boolean, edit: (PersonalBooking) -> Unit,
): CoachDeed {
    // If poolDate cannot parse startsAt, the raw string is used as the day argument instead.
    val day = coachDayTitle(poolDate(b.startsAt) ?: b.startsAt, b.startsAt).replaceFirstChar { it.uppercase() }
    // Status, title and subtitle each fall back in turn. The title is clientName, else title, else
    // "Запись". The head count is shown only above one, and the confirm deadline only for bookings
    // that still need confirming.
    return CoachDeed(
        status = if (b.needsConfirmation) RowStatus.Wait else RowStatus.Info,
        title = b.clientName ?: b.title ?: "Запись",
        subtitle = listOfNotNull(
            "$day, ${formatTime(b.startsAt)}–${formatTime(b.endsAt)}",
            b.people?.takeIf { it > 1 }?.let { "$it чел." },
            b.phone?.let(::formatPhone),
            b.rubles?.let { money(it.toLong()) },
            if (b.manual) "вручную" else "«Забота»",
            b.confirmDueAt?.takeIf { b.needsConfirmation }?.let { "подтвердить до ${formatDate(it)}" },
        ).joinToString(" · "),
        note = (b.clientNote ?: b.note)?.takeIf { it.isNotBlank() }?.let { "«$it»" },
        actions = if (b.needsConfirmation || b.manual) {
            {
                // Confirmation wins, so a manual booking that needs confirming shows Confirm, not
                // Edit. Only Confirm follows the busy flag.
                if (b.needsConfirmation) PoolButton("Подтвердить", { viewModel.confirm(b.extId) }, enabled = enabled, compact = true)
                else PoolButton("Изменить", { edit(b) }, PoolButtonVariant.Secondary, compact = true)
            }
        } else null,
    )
}

/** «17:30» → «18:30»: конец по умолчанию через час; пока время не дописано — пусто. */
private fun hourLater(time: String): String {
    // Returns "" unless the text splits into exactly two parts with a two-digit minute. For
    // example "17:3" and "1730" both give "", while "7:05" gives "08:05".
    val (h, m) = time.split(':').takeIf { it.size == 2 && it[1].length == 2 } ?: return ""
    // The hour wraps modulo 24, so "23:15" gives "00:15". A non-numeric hour gives "".
    return h.toIntOrNull()?.let { "${((it + 1) % 24).toString().padStart(2, '0')}:$m" }.orEmpty()
}

/**
 * A 24-hour time with a two-digit hour 00–23 and minutes 00–59.
 */
private val TIME = Regex("([01]\\d|2[0-3]):[0-5]\\d")

/** Форма ручной записи: новой или изменяемой. */
@Composable
private fun ManualDialog(initial: ManualForm, onSave: (ManualForm) -> Unit, onClose: () -> Unit) {
    // Seeded from initial only when the dialog enters composition; closing and reopening it starts
    // fresh.
    var form by remember { mutableStateOf(initial) }
    // Comparing the strings works because both times passed TIME and are zero-padded, so "09:00" <
    // "10:00". The end must come after the start, so "23:00"–"00:00" is rejected. An empty or zero
    // head count also fails.
    val ok = form.name.isNotBlank() && TIME.matches(form.start) && TIME.matches(form.end) && form.end > form.start &&
        (form.people.toIntOrNull() ?: 0) > 0
    PoolDialog(if (form.id == null) "Новая запись" else "Изменить запись", onClose, actions = {
        PoolButton("Отмена", onClose, PoolButtonVariant.Secondary)
        PoolButton("Сохранить", { onSave(form) }, enabled = ok)
    }) {
        Column(Modifier.heightIn(max = 500.dp).verticalScroll(rememberScrollState())) {
            DateField(form.date, { form = form.copy(date = it) }, "Дата")
            // Changing the start fills the end one hour later until the user edits the end;
            // endTouched records that edit. While the start is still being typed, the end becomes
            // "".
            PoolField(form.start, { form = form.copy(start = it, end = if (form.endTouched) form.end else hourLater(it)) }, "Начало", "17:00")
            PoolField(form.end, { form = form.copy(end = it, endTouched = true) }, "Конец", "18:00")
            PoolField(form.name, { form = form.copy(name = it) }, "Клиент")
            // Non-digits are stripped as the user types, so the field only ever holds digits or
            // nothing.
            PoolField(form.people, { form = form.copy(people = it.filter(Char::isDigit)) }, "Сколько человек", keyboardType = KeyboardType.Number)
            PhoneField(form.phone, { form = form.copy(phone = it) })
            PoolField(form.note, { form = form.copy(note = it) }, "Заметка", singleLine = false)
        }
    }
}
