package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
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
import ru.pelvovan.app.core.design.DateField
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Magenta700
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.PhoneField
import ru.pelvovan.app.core.design.PoolBackHandler
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.PoolScreenPadding
import ru.pelvovan.app.core.design.PoolToastHost
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.SectionKicker
import ru.pelvovan.app.core.design.formatDate

// Short weekday labels; index 0 is blank so weekday numbers 1..7 index the list directly.
private val WEEK_SHORT = listOf("", "пн", "вт", "ср", "чт", "пт", "сб", "вс")

// Admin form for booking a sauna room, once or on a repeating schedule.
@Composable
private fun SaunaFormScreen(
    model: SaunaViewModel,
    state: SaunaState,
) {
    // Without an open form nothing is drawn, and the back handler is not registered.
    val form = state.form ?: return
    val calendar = state.calendar
    val rooms = calendar?.rooms.orEmpty()
    // Only active rooms get a button. If form.roomId points to an inactive room, for example on a
    // repeated booking, no chip is highlighted, yet the id is kept and booking stays enabled.
    val roomRefs = rooms.filter { it.active }
    PoolBackHandler(onBack = model::closeForm)
    // The second button books again with force = true, which skips the busy days. Its label shows
    // ask.details.free, the number of days that would still be taken.
    state.busyAsk?.let { ask ->
        PoolDialog(
            title = "Часть дней занята",
            onDismissRequest = model::dismissBusy,
            actions = {
                PoolButton(
                    text = "Отмена",
                    variant = PoolButtonVariant.Secondary,
                    onClick = model::dismissBusy,
                )
                PoolButton(
                    text = "Занять остальные (${ask.details.free})",
                    onClick = { model.book(force = true) },
                )
            },
        ) {
            Text(
                "${ask.message}. Занятые дни пропустим.",
                color = Ink,
                fontSize = 14.sp,
                lineHeight = 19.sp,
            )
        }
    }
    Box(Modifier.fillMaxSize()) {
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = PoolScreenPadding),
        ) {
            ScreenHeader(
                title = if (form.again) "Повторить бронь" else "Занять время",
                onBack = model::closeForm,
            )
            Text(
                if (form.again) "Гость, номер и часы — как в прошлой брони. Выберите день и проверьте время."
                else "Договорились по телефону, гость пришёл сам или номер на уборке — на сайте это время станет занятым.",
                color = Neutral700,
                fontSize = 13.5.sp,
                lineHeight = 18.sp,
            )
            SectionKicker("Номер")
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                roomRefs.forEach { ref ->
                    PoolButton(
                        text = ref.title,
                        variant = if (form.roomId == ref.id) PoolButtonVariant.Primary else PoolButtonVariant.Secondary,
                        small = true,
                        onClick = {
                            model.editForm { it.copy(roomId = ref.id) }
                        },
                    )
                }
            }
            Spacer(Modifier.height(12.dp))
            // When repeating, the same day value serves as the first date of the series, so only
            // the label changes.
            DateField(
                value = form.day,
                onChange = { v -> model.editForm { it.copy(day = v) } },
                label = if (form.every.isEmpty()) "День" else "Начиная с",
            )
            Spacer(Modifier.height(12.dp))
            // The dialog flag lives in local composition state, not in the view model. Both
            // choosing a time and dismissing reset it.
            var pickTime by remember { mutableStateOf(false) }
            // The field is read-only with a no-op onChange, so timeFrom changes only through
            // SaunaTimeDialog.
            PoolField(
                value = form.timeFrom,
                onChange = {},
                label = "С какого времени",
                modifier = Modifier.fillMaxWidth(),
                trailing = {
                    PoolButton(
                        text = "Изменить",
                        variant = PoolButtonVariant.Secondary,
                        small = true,
                        onClick = { pickTime = true },
                    )
                },
                readOnly = true,
            )
            if (pickTime) {
                SaunaTimeDialog(
                    time = form.timeFrom,
                    onChange = { t ->
                        model.editForm { it.copy(timeFrom = t) }
                        pickTime = false
                    },
                    onDismiss = { pickTime = false },
                )
            }
            SectionKicker("На сколько часов")
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                (1..8).forEach { hours ->
                    PoolButton(
                        text = "$hours ч",
                        variant = if (form.hours == hours) PoolButtonVariant.Primary else PoolButtonVariant.Secondary,
                        small = true,
                        onClick = { model.editForm { it.copy(hours = hours) } },
                    )
                }
            }
            Spacer(Modifier.height(12.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Non-digits are dropped and the text is cut to two characters, so the count is 0
                // to 99 or empty. It stays a string, and an empty field is not rejected here.
                PoolField(
                    value = form.adults,
                    onChange = {
                        v ->
                        model.editForm { it.copy(adults = v.filter(Char::isDigit).take(2)) }
                    },
                    label = "Взрослых",
                    keyboardType = KeyboardType.Number,
                    modifier = Modifier.weight(1f),
                )
                PoolField(
                    value = form.kids,
                    onChange = {
                        v ->
                        model.editForm { it.copy(kids = v.filter(Char::isDigit).take(2)) }
                    },
                    label = "Детей",
                    keyboardType = KeyboardType.Number,
                    modifier = Modifier.weight(1f),
                )
            }
            Spacer(Modifier.height(12.dp))
            // The name is capped at 80 characters as the user types.
            PoolField(
                value = form.name,
                onChange = {
                    v ->
                    model.editForm { it.copy(name = v.take(80)) }
                },
                label = "На кого бронь или что занимает время",
                placeholder = "Например: Иванов или Уборка",
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(12.dp))
            PhoneField(
                value = form.phone,
                onValueChange = {
                    v ->
                    model.editForm { s -> s.copy(phone = v) }
                },
                modifier = Modifier.fillMaxWidth(),
                label = "Телефон, если есть",
            )
            Spacer(Modifier.height(12.dp))
            PoolField(
                value = form.email,
                onChange = {
                    v ->
                    model.editForm { it.copy(email = v.replace(Regex("\\s+"), "").lowercase().take(120)) }
                },
                label = "Почта, если есть",
                placeholder = "name@mail.ru",
                modifier = Modifier.fillMaxWidth(),
                keyboardType = KeyboardType.Email,
            )
            Spacer(Modifier.height(12.dp))
            // The comment is capped at 500 characters.
            PoolField(
                value = form.comment,
                onChange = {
                    v ->
                    model.editForm { it.copy(comment = v.take(500)) }
                },
                label = "Комментарий для себя — гостю и на сайт не уходит",
                placeholder = "Например: предоплата 1000 ₽",
                modifier = Modifier.fillMaxWidth(),
                singleLine = false,
                minLines = 2,
            )
            SectionKicker("Повторять")
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // The entry paired with "Один раз" is the value the isEmpty() checks in this form
                // treat as a one-off booking. Every other code switches on the repeat fields.
                listOf(
                    "" to "Один раз",
                    "week" to "Каждую неделю",
                    "2weeks" to "Через неделю",
                    "day" to "Каждый день",
                    "month" to "Каждый месяц",
                ).forEach { (v, text) ->
                    PoolButton(
                        text = text,
                        variant = if (form.every == v) PoolButtonVariant.Primary else PoolButtonVariant.Secondary,
                        small = true,
                        onClick = { model.editForm { it.copy(every = v) } },
                    )
                }
            }
            // Weekday chips appear only in the weekly modes. Switching to day or month hides them
            // but leaves form.weekdays unchanged.
            if (form.every == "week" || form.every == "2weeks") {
                Spacer(Modifier.height(10.dp))
                Text(
                    "По каким дням недели",
                    color = Neutral700,
                    fontSize = 13.sp,
                )
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    (1..7).forEach { weekday ->
                        val active = weekday in form.weekdays
                        // Removing keeps the existing order and adding re-sorts, so weekdays stays
                        // ascending with no duplicates. For example, [1, 5] with Wednesday tapped
                        // becomes [1, 3, 5].
                        PoolButton(
                            text = WEEK_SHORT[weekday],
                            variant = if (active) PoolButtonVariant.Primary else PoolButtonVariant.Secondary,
                            small = true,
                            onClick = {
                                model.editForm { f ->
                                    f.copy(
                                        weekdays = if (active) f.weekdays - weekday else (f.weekdays + weekday).sorted()
                                    )
                                }
                            },
                        )
                    }
                }
            }
            // The end date and the visit summary apply only to repeating bookings.
            if (form.every.isNotEmpty()) {
                Spacer(Modifier.height(12.dp))
                DateField(
                    value = form.until,
                    onChange = { v -> model.editForm { it.copy(until = v) } },
                    label = "По какое число",
                )
                // planDays runs again on every recomposition of this block, so the count follows
                // each edit to day, until, weekdays or mode. The 120 limit is only a warning here:
                // the summary turns magenta, but the book button below stays enabled.
                val days = planDays(form)
                val summary = if (days.isEmpty())
                    "Посещений не выходит — проверьте дни недели и срок"
                else
                    "Посещений: ${days.size} — с ${formatDate(days.first())} по ${formatDate(days.last())}" +
                        if (days.size > 120) ". Одной регулярной бронью — не больше 120, сократите срок" else ""
                Text(
                    summary,
                    modifier = Modifier.padding(top = 6.dp),
                    color = if (days.isEmpty() || days.size > 120) Magenta700
                    else Neutral700,
                    fontSize = 13.sp,
                    lineHeight = 17.sp,
                )
            }
            Spacer(Modifier.height(18.dp))
            // Enabling checks only saving, room and day. An empty or over-long repeat plan can
            // still be submitted, so the view model has to handle those cases itself.
            PoolButton(
                text = if (form.every.isEmpty()) "Занять" else "Занять регулярно",
                onClick = { model.book() },
                enabled = !state.saving && form.roomId.isNotEmpty() && form.day.isNotEmpty(),
                fullWidth = true,
            )
            Spacer(Modifier.height(28.dp))
        }
        // The toast sits in the outer Box over the scrolling column, so it stays in place while
        // the form scrolls.
        PoolToastHost(state.error, model::clearMessage)
    }
}
