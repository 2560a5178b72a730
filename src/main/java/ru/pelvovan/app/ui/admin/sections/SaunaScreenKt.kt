package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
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
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import ru.pelvovan.app.LocalPool
import ru.pelvovan.app.core.design.EmptyState
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Neutral600
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.PoolBackHandler
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.PoolScreenPadding
import ru.pelvovan.app.core.design.PoolToastHost
import ru.pelvovan.app.core.design.SectionKicker
import ru.pelvovan.app.core.design.poolBlock
import ru.pelvovan.app.core.design.today
import ru.pelvovan.app.data.remote.SaunaBooking

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SaunaScreen(onBack: () -> Unit) {
    val pool = LocalPool.current
    // The factory runs only when no SaunaViewModel exists yet for this owner, so later
    // recompositions keep the first instance and the pool.api it captured.
    val vm: SaunaViewModel = viewModel(factory = viewModelFactory { initializer { SaunaViewModel(pool.api) } })
    val state by vm.state.collectAsStateWithLifecycle()
    var tab by rememberSaveable { mutableStateOf(0) }
    // Saveable so the automatic jump to the requests tab happens once per screen, not again after
    // a configuration change resets plain remembered state.
    var opened by rememberSaveable { mutableStateOf(false) }

    // On the first loaded calendar, jump to the requests tab if something waits for an answer.
    LaunchedEffect(state.calendar != null) {
        // The effect is keyed on a Boolean, so it restarts only when the calendar flips between
        // null and loaded. The opened flag stops a later reload from moving the user off the tab
        // they chose.
        if (!opened && state.calendar != null) {
            opened = true
            // Requests are read at the moment the calendar first arrives. Any pending "new" or
            // "prepay" request opens tab 1.
            if (state.requests.any { it.status == "new" || it.status == "prepay" }) tab = 1
        }
    }

    // These dialog targets use plain remember, so an open dialog is dropped when the activity is
    // recreated.
    var cancel by remember { mutableStateOf<SaunaBooking?>(null) }
    var seriesCancel by remember { mutableStateOf<SaunaBooking?>(null) }
    var decision by remember { mutableStateOf<Triple<SaunaBooking, String, Boolean>?>(null) }
    var prepay by remember { mutableStateOf<SaunaBooking?>(null) }
    var purge by remember { mutableStateOf(false) }

    // The form replaces the whole screen. The dialog state above is remembered before this return,
    // so a pending dialog shows again once the form closes. The back handler below is not
    // registered while the form is up.
    if (state.form != null) {
        SaunaFormScreen(vm, state)
        return
    }
    PoolBackHandler { onBack() }

    cancel?.let { booking ->
        var reason by remember(booking.id) { mutableStateOf("") }
        // A mail goes out only when the guest has an address and the day is today or later. The
        // reason field and mail text depend on this, and only for confirmed bookings.
        val canMail = booking.email != null && booking.day >= today()
        PoolDialog(
            "Снять бронь?",
            { cancel = null },
            {
                PoolButton("Снять бронь", {
                    // The reason stays "" when the field was not shown, because it is remembered
                    // per booking id and starts empty.
                    vm.cancelBooking(booking, reason)
                    cancel = null
                }, PoolButtonVariant.Secondary, danger = true)
            },
        ) {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                Text(
                    "«${booking.name}» — ${booking.roomTitle}, ${dayTitle(booking.day)}, " +
                        "${saunaTime(booking.timeFrom, booking.hours)}. Время на сайте освободится." +
                        (if (booking.seriesId != null) " Остальные посещения регулярной брони останутся." else ""),
                    color = Ink, fontSize = 14.sp, lineHeight = 19.sp,
                )
                if (booking.status == "confirmed") {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        if (canMail) {
                            "Гостю на ${booking.email} уйдёт письмо «Бронь сауны отменена» с причиной и телефонами сауны." +
                                (if (booking.cost?.prepayPaid == true) " В письме — что по внесённой предоплате надо связаться с вами." else "")
                        } else {
                            "Почты у гостя нет — сообщите ему по телефону."
                        },
                        color = Ink, fontSize = 13.5.sp, lineHeight = 18.sp,
                    )
                    if (canMail) {
                        Spacer(Modifier.height(8.dp))
                        // The input is cut to 500 characters as it is typed, not on submit.
                        PoolField(
                            reason, { reason = it.take(500) },
                            "Причина — уйдёт гостю в письме",
                            "Например: сауна закрыта на ремонт",
                            Modifier.fillMaxWidth(), singleLine = false, minLines = 2,
                        )
                    }
                }
            }
        }
    }

    seriesCancel?.let { booking ->
        PoolDialog(
            "Отменить регулярную бронь?",
            { seriesCancel = null },
            {
                PoolButton("Отменить регулярную", {
                    vm.cancelSeries(booking)
                    seriesCancel = null
                }, PoolButtonVariant.Secondary, danger = true)
            },
        ) {
            Text(
                "«${booking.name}» — ${booking.roomTitle}, ${booking.seriesText ?: "регулярно"}. " +
                    "Все будущие посещения станут отказом, время на сайте освободится. Прошедшие останутся как были.",
                color = Ink, fontSize = 14.sp, lineHeight = 19.sp,
            )
        }
    }

    if (purge) {
        PoolDialog(
            "Удалить навсегда?",
            { purge = false },
            {
                PoolButton("Удалить", {
                    vm.purge()
                    purge = false
                }, PoolButtonVariant.Secondary, danger = true)
            },
        ) {
            Text(
                "Отклонённые заявки и прошедшие брони будут удалены без возможности восстановления.",
                color = Ink, fontSize = 14.sp, lineHeight = 19.sp,
            )
        }
    }

    // The Triple holds the booking, the target status and whether it belongs to a series. The
    // series flag is set from seriesId at the button.
    decision?.let { (booking, status, series) ->
        DecisionDialog(booking, status, series, { comment, note ->
            vm.decide(booking, status, comment, series = series, note = note)
            decision = null
        }, { decision = null })
    }

    prepay?.let { booking ->
        PrepayDialog(booking, { amount, comment, note ->
            vm.decide(booking, "prepay", comment, amount, note = note)
            prepay = null
        }, { prepay = null })
    }

    state.contact?.let { contact ->
        ContactDialog(contact, { vm.say("Текст скопирован") }, vm::closeContact)
    }

    Box(Modifier.fillMaxSize()) {
        LazyColumn(Modifier.fillMaxWidth()) {
            item {
                Column(Modifier.padding(horizontal = PoolScreenPadding)) {
                    PoolButton("Назад", onBack, PoolButtonVariant.Ghost, small = true)
                    SectionKicker("Сауна")
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Only "new" requests are counted in the tab title. Requests waiting for
                        // prepayment are not counted.
                        val fresh = state.requests.count { it.status == "new" }
                        listOf("Календарь", if (fresh > 0) "Заявки ($fresh)" else "Заявки", "История")
                            .forEachIndexed { index, title ->
                                PoolButton(
                                    title, { tab = index },
                                    if (tab == index) PoolButtonVariant.Secondary else PoolButtonVariant.Ghost,
                                    small = true,
                                )
                            }
                    }
                }
            }
            // "Loading" shows only before the first calendar. A reload with a calendar already
            // present keeps showing the old data.
            if (state.loading && state.calendar == null) {
                item {
                    Text(
                        "Загружаю…", Modifier.padding(horizontal = PoolScreenPadding),
                        color = Neutral600, fontSize = 13.sp,
                    )
                }
            } else if (state.calendar == null) {
                item {
                    Column(Modifier.padding(horizontal = PoolScreenPadding)) {
                        EmptyState("Не удалось загрузить", state.error ?: "Попробуйте ещё раз.")
                        PoolButton("Повторить", { vm.refresh() }, PoolButtonVariant.Secondary)
                    }
                }
            } else if (tab == 0) {
                item {
                    FlowRow(
                        Modifier.padding(horizontal = PoolScreenPadding),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        PoolButton("‹", { vm.shiftDay(-1) }, PoolButtonVariant.Ghost, small = true)
                        Text(dayTitle(state.day), color = Ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                        PoolButton("›", { vm.shiftDay(1) }, PoolButtonVariant.Ghost, small = true)
                    }
                }
                item {
                    FlowRow(
                        Modifier.padding(horizontal = PoolScreenPadding),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        state.calendar?.rooms?.forEach { room ->
                            PoolButton(room.title, { vm.editRoom(room) }, PoolButtonVariant.Ghost, small = true)
                        }
                        PoolButton("Новый зал", { vm.editRoom(null) }, PoolButtonVariant.Ghost, small = true)
                    }
                }
                // Non-null here, because both branches above handle a null calendar.
                val calendar = state.calendar!!
                // Archived rooms are shown only on days when they still have bookings.
                val rooms = calendar.rooms.filter { room ->
                    room.active || calendar.items.any { it.roomId == room.id && it.day == state.day }
                }
                for (room in rooms) {
                    // Bookings are filtered per room for the selected day, so each room block
                    // shows only that day.
                    val bookings = calendar.items.filter { it.roomId == room.id && it.day == state.day }
                    // The prefixed key keeps room items apart from the other keyed items in the
                    // same LazyColumn.
                    item(key = "room-${room.id}") {
                        Column(Modifier.fillMaxWidth().poolBlock()) {
                            Text(room.title, color = Ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                            if (bookings.isEmpty()) {
                                Text("Свободен весь день", color = Neutral600, fontSize = 13.sp)
                            }
                            for (booking in bookings) {
                                BookingLines(booking)
                                FlowRow(
                                    Modifier.padding(top = 4.dp, bottom = 6.dp),
                                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                                ) {
                                    PoolButton("Снять бронь", { cancel = booking }, PoolButtonVariant.Secondary, small = true)
                                    // Cancelling the whole series is offered only from a visit
                                    // dated today or later.
                                    if (booking.seriesId != null && booking.day >= today()) {
                                        PoolButton(
                                            "Снять всю регулярную", { seriesCancel = booking },
                                            PoolButtonVariant.Ghost, danger = true, small = true,
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (tab == 2) {
                item {
                    PoolField(
                        state.find, { vm.find(it) }, "Поиск", "Телефон или имя",
                        Modifier.fillMaxWidth().padding(horizontal = PoolScreenPadding),
                    )
                }
                // A null query means no usable search text. The list then falls back to requests,
                // and state.all is used only while searching.
                val query = saunaQuery(state.find)
                val source = if (query != null) state.all else state.requests
                // state.all stays null until a search result arrives, so the "searching" or prompt
                // text covers that gap.
                if (source == null) {
                    if (state.finding) {
                        item {
                            Text(
                                "Ищу…", Modifier.padding(horizontal = PoolScreenPadding),
                                color = Neutral600, fontSize = 13.sp,
                            )
                        }
                    } else {
                        item {
                            Text(
                                "Введите номер или имя гостя.", Modifier.padding(horizontal = PoolScreenPadding),
                                color = Neutral600, fontSize = 13.sp,
                            )
                        }
                    }
                } else {
                    // History depends on today(), so the same data can list different items on
                    // another day.
                    val history = saunaHistory(source, query, today())
                    if (history.isEmpty()) {
                        item {
                            if (query != null) {
                                EmptyState("Ничего не найдено", "Проверьте номер или имя.")
                            } else {
                                EmptyState(
                                    "Истории пока нет",
                                    "Здесь будут брони и заявки за последние два месяца.",
                                )
                            }
                        }
                    }
                    // Both views are capped at 50 rows, but the notice appears only for a search.
                    // An unfiltered history over 50 is cut silently.
                    if (query != null && history.size > 50) {
                        item {
                            Text(
                                "Найдено: ${history.size} — показаны первые 50, уточните запрос",
                                Modifier.padding(horizontal = PoolScreenPadding),
                                color = Neutral700, fontSize = 13.sp,
                            )
                        }
                    }
                    items(history.take(50), key = { "h-${it.id}" }) { booking ->
                        Column(Modifier.fillMaxWidth().poolBlock()) {
                            BookingLines(booking)
                            PoolButton("Контакты", { vm.openContact(booking) }, PoolButtonVariant.Ghost, small = true)
                        }
                    }
                }
            } else {
                // Tab 1, the requests view.
                val fresh = state.requests.filter { it.status == "new" }
                item { SectionKicker("Новые заявки") }
                if (fresh.isEmpty()) {
                    item {
                        Text(
                            "Новых заявок нет", Modifier.padding(horizontal = PoolScreenPadding),
                            color = Neutral600, fontSize = 13.sp,
                        )
                    }
                }
                items(fresh, key = { it.id }) { booking ->
                    Column(Modifier.fillMaxWidth().poolBlock()) {
                        BookingLines(booking)
                        FlowRow(
                            Modifier.padding(top = 4.dp, bottom = 6.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // A series member is confirmed with the series flag set. The decision
                            // may then apply to more than this one visit.
                            PoolButton(
                                "Подтвердить", { decision = Triple(booking, "confirmed", booking.seriesId != null) },
                                PoolButtonVariant.Secondary, small = true,
                            )
                            PoolButton("Предоплата", { prepay = booking }, PoolButtonVariant.Ghost, small = true)
                            PoolButton(
                                "Отклонить", { decision = Triple(booking, "declined", booking.seriesId != null) },
                                PoolButtonVariant.Ghost, danger = true, small = true,
                            )
                        }
                    }
                }
                val prepays = state.requests.filter { it.status == "prepay" }
                if (prepays.isNotEmpty()) {
                    item { SectionKicker("Ждут предоплату") }
                    items(prepays, key = { "pp-${it.id}" }) { booking ->
                        Column(Modifier.fillMaxWidth().poolBlock()) {
                            BookingLines(booking)
                            FlowRow(
                                Modifier.padding(top = 4.dp, bottom = 6.dp),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                            ) {
                                // The request has paid, so it goes straight to "confirmed" through
                                // the same decision dialog as a new request.
                                PoolButton(
                                    "Оплачено", { decision = Triple(booking, "confirmed", booking.seriesId != null) },
                                    PoolButtonVariant.Secondary, small = true,
                                )
                                PoolButton("Контакты", { vm.openContact(booking) }, PoolButtonVariant.Ghost, small = true)
                            }
                        }
                    }
                }
                // Regular bookings that still have an upcoming, not declined visit.
                val series = state.requests
                    .filter { it.seriesId != null }
                    .groupBy { it.seriesId!! }
                    .map { (id, visits) -> SaunaSeriesGroup(id, visits.sortedBy { it.day }) }
                    .filter { group -> group.visits.any { it.day >= today() && it.status != "declined" } }
                item { SectionKicker("Регулярные брони") }
                if (series.isEmpty()) {
                    item {
                        Text(
                            "Регулярных броней нет", Modifier.padding(horizontal = PoolScreenPadding),
                            color = Neutral600, fontSize = 13.sp,
                        )
                    }
                }
                // The key is the seriesId. The group is built from the series, not from a single
                // visit.
                items(series, key = { it.id }) { group ->
                    Column(Modifier.fillMaxWidth().poolBlock()) {
                        BookingLines(group.visits.first())
                        PoolButton(
                            "Снять всю регулярную",
                            { seriesCancel = group.visits.first { it.day >= today() && it.status != "declined" } },
                            PoolButtonVariant.Ghost, danger = true, small = true,
                        )
                    }
                }
                item {
                    Column(Modifier.padding(horizontal = PoolScreenPadding)) {
                        SectionKicker("Отклонённые и прошедшие")
                        Text(
                            "Отклонённые заявки и брони за прошедшие дни можно удалить навсегда — все разом, и старше 60 дней.",
                            color = Neutral700, fontSize = 13.sp,
                        )
                        PoolButton(
                            "Удалить навсегда", { purge = true }, PoolButtonVariant.Ghost,
                            danger = true, small = true, modifier = Modifier.padding(top = 6.dp),
                        )
                    }
                }
            }
            item { Spacer(Modifier.height(24.dp)) }
        }
        // A pending message takes priority over an error. Both are cleared through clearMessage.
        PoolToastHost(state.message ?: state.error, vm::clearMessage)
    }
}
